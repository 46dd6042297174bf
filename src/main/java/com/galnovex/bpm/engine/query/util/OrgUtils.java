/*
 * Resolves which organisation a process step should act on, starting from the initiator's
 * organisation. getCompanyIdByContext picks that organisation id from process variables and the
 * auth header. getCompanyId looks it up through QueryService and walks its parent chain, either by
 * a level code or by an upN step count handled in getUpCompany. getOrgTypeId reads a process
 * definition's functional organisation type from act_re_procdef, and getCompanyIdByOrgCenter hands
 * the initiator organisation, that type and a layer to QueryService.
 */
package com.galnovex.bpm.engine.query.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galnovex.bpm.BpmException;
import com.galnovex.bpm.participant.context.ParticipantContext;
import com.galnovex.bpm.usercenter.entity.CompanyEntity;
import com.telbera.bpmplugin.engine.query.yycc.QueryService;
import com.dorrolin.icop.bpm.util.AuthHeaderUtils;
import com.dorrolin.icop.bpmcenter.changestate.service.ChangeStateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.engine.impl.context.Context;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.core.JdbcTemplate;

public class OrgUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(OrgUtils.class);
	
    //获取组织
    public static String getCompanyId(String organizationLimit) {
   	 
    	// Named levels become numeric codes. Any other value, including upN, passes through
    	// unchanged and is later matched against either the "up" prefix or orgLevel.
    	String limitValue = organizationLimit;
   	 
   	    //组织级别编码：ORGANIZATION=0，GROUP=1，BRANCHOFFICE=2，DEPARTMENT=3，virtual=4，OFFICE=5，MANAGER=6；upN表示向上N级
   	 
   	    if("ORGANIZATION".equals(organizationLimit)) {
   		 
   		    limitValue = "0";
   		 
   	    } else if("GROUP".equals(organizationLimit)) {
   		 
   		    limitValue = "1";
   		 
   	    } else if("BRANCHOFFICE".equals(organizationLimit)) {
   		 
   		    limitValue = "2";
   		 
   	    } else if("DEPARTMENT".equals(organizationLimit)) {
   		 
   		    limitValue = "3";
   		 
   	    } else if("virtual".equals(organizationLimit)) {
   		 
   		    limitValue = "4";
   		 
   	    } else if("OFFICE".equals(organizationLimit)) {
   		 
   		    limitValue = "5";
   		 
   	    } else if("MANAGER".equals(organizationLimit)) {//普通经理
   		 
   		    limitValue = "6";
   		 
   	    }
   	 
   	    String companyId = "";
   	 
   	    boolean needDefaut = true;
   	    
   	    //流程发起人所在运行态组织ID（user选择的组织id）
   	    String orgId = getCompanyIdByContext();
   	    
   	    Map<String, String> map = new HashMap<String, String>();
   	 
   	    //根据该运行态组织id去查询所对应的基础组织
   	    String authority = AuthHeaderUtils.getAuthHeader();
		
   	    List<String> innerCodes = new  ArrayList<String>();
   	    
   	    // If no company is found, the method returns an empty string without querying parents.
   	    CompanyEntity company = QueryService.getInstance().getCompanyById(orgId,authority);

   	    if (null != company) {
   		 
   		    // Level 0 short-circuits to the initiator's own company id. limitValue must be
   		    // non-null once a company is found, because equals is called on it.
   		    if(limitValue.equals("0")){
   		 
			    companyId = company.getId();
				 
   		    } else {
   		 
   			    //根据该基础组织inerCode向上递归，查询出该基础组织的父基础组织（父组织信息包含编号）
			    List<CompanyEntity> companys = QueryService.getInstance().getParentCompanyByCompanyId(company.getInnerCode(),authority);
			        
			    // With no parents returned, the initiator's own company is the answer whatever the
			    // limit is.
			    if(companys.size() >0){
			       	 
			       if (limitValue != null && limitValue.contains("up")){
			       	 
			    	   int layer=0;
				       // Only up0 to up5 are recognised. Any other value containing "up" keeps
				       // layer at 0, which makes getUpCompany look for the entry whose innerCode
				       // equals the company's own.
				       if("up0".equals(limitValue)) {
				    	 
				    	   layer=0;
				       }else if("up1".equals(limitValue)) {
				    	 
				    	   layer=1;
				       }else if("up2".equals(limitValue)) {
				    	 
				    	   layer=2;
				       }else if("up3".equals(limitValue)) {
				    	 
					       layer=3;
				       }else if("up4".equals(limitValue)) {
				    	 
					       layer=4;
				       }else if("up5".equals(limitValue)) {
				    	 
					       layer=5;
				       }
				       companyId =getUpCompany(layer,companys,company.getInnerCode());
				 
				       // The upN result is final even when it is empty, because needDefaut is
				       // cleared. In that case the empty-id search below has no innerCodes to
				       // scan, so an empty string is returned.
				       needDefaut = false;
			    	 
			       }else{
			    	 
					    // Every parent whose orgLevel equals the code is collected. Several may
					    // match, for example two ancestors both at level 2, and the search below
					    // chooses one of them.
					    for(CompanyEntity companyEntity : companys){
					    	 
						    if(companyEntity.getOrgLevel().equals(limitValue)) { 
						    	 
						 	     innerCodes.add(companyEntity.getInnerCode());
						 	    
						   	     map.put(companyEntity.getInnerCode(), companyEntity.getId());
						 
						         needDefaut =false;
						    }
					    }
					 
			        }
			       	 
			        // Reached with needDefaut still true only when no parent matched the level
			        // code. It falls back to the initiator's company.
			        if(needDefaut){
			       	 
				        companyId = company.getId();
			       		 
			        }
			       	 
			    }else{
				    companyId = company.getId();
				}
					    
		    }
   		 
   		    // Empty here means level matches were collected. The winner is the innerCode that
   		    // contains every collected code, i.e. the deepest one. For ["0001", "00010002"],
   		    // "0001" fails on "00010002", while "00010002" contains both, so its id is returned.
   		    if(StringUtils.isEmpty(companyId)){
   			 
   			    boolean findCode = false;
   			 
   			    for(String code :innerCodes){
   			 
   				    for(String code1 :innerCodes){
   				 
   					    if(code.contains(code1)){
						 
	   						findCode =true;
	   						
   					    }else {
   					 
   					    	findCode =false;
   					    	break;
   					    }
   				    }
   				 
				    if(findCode){
				 
					    companyId =map.get(code);
					    
					    return companyId;
				    }
   			    }
   		    }
			 
    	    return companyId;
   	    } else  
			return "";
    }
    
    
    
    /**
     * 流程定义配置的组织属性类型（`act_re_procdef`表的字段function_org_type（是职能组织类型对应的id或code值））
     * @param participantContext
     * @return map（组织code,Id）
     */
    public static Map<String, String>  getOrgTypeId(ParticipantContext participantContext){
    	 Map<String, String> map=new HashMap<String, String>();
		 logger.info("进入getOrgTypeId方法");
		 
    	 //初始化json对象
    	 JSONObject parseObject =new JSONObject();
    
		 String pdfid = participantContext.getProcessDefinition().getId();
		 logger.info("流程来定义pdfid："+pdfid);
		
    	 String function_org_type ="";
    	 String orgTypeid ="";
    	 JdbcTemplate jdbc = new JdbcTemplate(ChangeStateUtils.getDataSource());
		 String[] params = new String[] { pdfid };
		 //查询流程定义，获得职能组织id
		 List<Map<String, Object>> registers =jdbc.queryForList("SELECT function_org_type FROM `act_re_procdef` WHERE ID_=?", params);
		 logger.info("执行sql查询职能组织id返回值：registers="+registers);
		 
		    if ((registers != null) && (registers.size() > 0)) {
		    	  try {
		    	    // Only the first row is read. The column holds JSON such as
		    	    // {"code":"9001","value":"x"}, which yields id=x and code=9001. Both branches
		    	    // fill the map the same way; the 9001 branch just returns earlier.
		    	    Map<String,Object> re =registers.get(0);
		    	    function_org_type=re.get("function_org_type").toString();
		    	    parseObject = JSON.parseObject(function_org_type);
		    	     
		    	    if("9001".equals(parseObject.getString("code"))){
		    	    	//职能组织id为行政组织，走原来的角色字典
		    	    	logger.info("行政组织走原来的角色字典");
		    	    	orgTypeid =parseObject.getString("value");
		    	    	map.put("id", orgTypeid);
		    	    	map.put("code", parseObject.getString("code"));
		    	    	return map;
		    	    }else{
		    	    	//职能组织类型id
		    	    	orgTypeid =parseObject.getString("value");
		    	    	map.put("id", orgTypeid);
		    	    	map.put("code", parseObject.getString("code"));
		    	    }
				   
		    	  }catch (Exception e) {
					// A null column or text that does not parse to a JSON object lands here, and
					// the map comes back without entries.
					logger.info("json转换失败走原来的角色字典");
					return map;
				}
						   	    
		    	  logger.info("function_org_type:" + function_org_type);
		    
		    	 
		    }else {
			
		    	// A missing row for the definition id is treated as an error rather than as an
		    	// empty result.
		    	throw new BpmException("根据流程定义ID查询是职能组织类型id失败!");
					   
		    }
		      return map;
    }
    
    
    
    /**
     * 根据layer短代码去与组织中心对接
     * @param layer
     * @return 
     */
    public static String getCompanyIdByOrgCenter(String layer,String orgType) 
    {
    	logger.info("进入getCompanyIdByOrgCenter方法：layer="+layer);
    	//获得当前运行态组织
    	String orgid =getCompanyIdByContext();
    	
    	//upN转换为层级数N
    	if("up0".equals(layer)) {
    		 
    		// up0 to up5 become the bare digit. Any other layer string, including one that is
    		// already numeric, is sent unchanged.
    		layer="0";
    		
   	    } else if("up1".equals(layer)) {
   		 
   			layer="1";
   		 
   	    } else if("up2".equals(layer)) {
   		 
   			layer="2";
   		 
   	    } else if("up3".equals(layer)) {
   		 
   			layer="3";
   		 
   	    } else if("up4".equals(layer)) {
   		 
   			layer="4";
   		 
   	    } else if("up5".equals(layer)) {
   		 
   			layer="5";
   	    }
    	
   	    String authority = AuthHeaderUtils.getAuthHeader();//权限
   	    String tenantId = AuthHeaderUtils.getTenantId();//租户id
   	    
   	    logger.info("调用QueryService.getInstance().getFunCompanyIdByBasicOrg方法：orgid="+orgid+",orgType="+orgType+",layer="+layer+",tenantId="+tenantId);
   	    //通过根据发起人所在组织id，该流程的职能组织类型id和层级关系，得到所需要的层级构建信息id
   	    String funOrgid = QueryService.getInstance().getFunCompanyIdByBasicOrg(orgid,orgType,layer,tenantId,authority);
   	    
   	    logger.info("调用QueryService.getInstance().getFunCompanyIdByBasicOrg方法返回值：funOrgid="+funOrgid);
    	
    	return funOrgid;
    }
    
    /**
     * 根据上下文得到基础组织
     * @return
     */
    public static String getCompanyIdByContext() 
    {
    	 // Precedence is: the start org from the auth header first, then the startUserOrgId
    	 // process variable, then the user's org from the header. startUserId is read only for
    	 // logging.
    	 String startUserId="";//发起人id
		 String orgId="";//发起人组织id
		 Map<String,Object> map=new HashMap<String,Object>();
		 //获得执行实例
		 if(Context.isExecutionContextActive() && null != Context.getExecutionContext().getExecution()){
		    	
	    	// Process variables are consulted only inside an active execution context that has a
	    	// current execution.
	    	startUserId=(String)Context.getExecutionContext().getProcessInstance().getVariable("startUserId");
	    	orgId=(String)Context.getExecutionContext().getProcessInstance().getVariable("startUserOrgId");
	    	logger.info("流程变量获取----startUserId"+":"+startUserId+"startOrgId"+":"+orgId);
		 }
		    if (StringUtils.isNotEmpty(AuthHeaderUtils.getStartOrgId())) {

                orgId = AuthHeaderUtils.getStartOrgId();
                logger.info("上下文startorgid" + "----" + "startUserId" + ":" + startUserId + "startOrgId" + ":" + orgId);
            }
			 
			 if(orgId==null||"".equals(orgId)){
				 //获取组织
				 orgId=AuthHeaderUtils.getOrgId();
				 logger.info("上下文获取----"+"startUserId"+":"+startUserId+"startOrgId"+":"+orgId);
			 }
			 return orgId;
    }
    
    
    /**
     * 获得上级组织id
     *
     * @param layer 向上的层数，0表示取本身，高于最上级就抛出异常。
     */
    public static String getUpCompany(int layer,List<CompanyEntity> companyEntities,String innerCode) {
    	
    	//每4位innerCode为一级
        int level = innerCode.length() / 4;
        // With innerCode "000100020003" (level 3) and layer 1, the target is the first 8
        // characters, "00010002". Layer 3 gives an empty target, and any layer above 3 throws. A
        // length that is not a multiple of 4 loses its remainder in the division.
        String id = "";// 返回结果

        // 组织是否够级别
        if (level < layer) {
        	
            logger.error("所需上级超出组织上线");
            throw new BpmException("所需上级超出范围！");
        
        }

        // 截取上级的innerCode
        String target = innerCode.substring(0, (level - layer) * 4);
       
        //定位需要取的那条数据
        int length = companyEntities.size();
        // The first entity whose innerCode equals the target wins. With no match, the method
        // returns an empty string.
        for (int i = 0; i < length; i++) {
       	 
            if (companyEntities.get(i).getInnerCode().equals(target)) {
           	 
                id = companyEntities.get(i).getId();
           
                break;
            }
        }
        return id;
    }
   
}
