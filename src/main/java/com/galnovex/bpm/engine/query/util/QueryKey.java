package com.galnovex.bpm.engine.query.util;

/**
 * 外部查询类型枚举
 *
 */
public enum QueryKey {
   /**
    * 视图查询接口
    */
	viewQuery, 
	/**
	 * 应用查询接口
	 */
	appQuery, 
	/**
	 * 视图、应用接口
	 */
	viewAppQuery,
	/**
	 * 组织机构查询接口
	 */
	orgQuery, 
	/**
	 * 角色查询接口
	 */
	roleQuery, 
	/**
	 * 用户查询接口
	 */
	userQuery,
	/**
	 * 用户组查询接口
	 */
	userGroupQuery, 
	/**
	 * 模型查询接口
	 */
	modelQuery, 
	/**
	 * 岗位级别查询接口
	 */
	postLevelQuery,
	/**
	 * 岗位字典查询接口
	 */
    postDictQuery, 
    /**
     * 部门查询接口
     */
	deptQuery,
	/**
	 * 流程定义查询接口
	 */
	procDefQuery;
      
}
