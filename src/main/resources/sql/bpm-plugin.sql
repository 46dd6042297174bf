-- Tables of the plug-in on the engine's database (MariaDB/MySQL), applied after the engine has
-- created its own tables. Every statement can run again without harm.

-- registered bill-state services: ChangeStateUtils posts to url for the bill type
CREATE TABLE IF NOT EXISTS bpm_serv_register (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  billtypeid VARCHAR(64) NOT NULL,
  operationtype VARCHAR(8) NOT NULL,
  state_flag VARCHAR(8) NOT NULL,
  dr INT NOT NULL DEFAULT 0,
  url VARCHAR(512) NOT NULL
);

-- REST services of the service tasks (ServiceTaskImpl, by the id in its fieldName)
CREATE TABLE IF NOT EXISTS bpm_taskserv_rest (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  url VARCHAR(512) NOT NULL
);

-- functional org type of a process definition, JSON such as {"code":"9001","value":"..."}
ALTER TABLE act_re_procdef ADD COLUMN IF NOT EXISTS function_org_type VARCHAR(255);
