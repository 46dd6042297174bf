/*
 * Extends the Activiti user task with approval settings that the engine model itself lacks. These
 * are candidate lists (roles, user groups, orgs, departments), Boolean permission flags, and
 * string fields for the approve type, operations and editable fields. Every member is a plain
 * getter/setter pair that stores and returns the value it is given, with no validation or
 * conversion.
 */
package com.galnovex.bpm.model;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.UserTask;

public class ApproveUserTask extends UserTask { 

    /**
     * The four candidate lists start as empty ArrayLists, so a getter returns a non-null list
     * until a setter replaces it. Setters store the caller's list reference as is, and that
     * includes null.
     */
    protected List<String> roles = new ArrayList<>();
    protected List<String> userGroups = new ArrayList<>();
    protected List<String> orgs = new ArrayList<>();
    protected List<String> depts = new ArrayList<>();
    
    /**
     * The flags are Boolean wrappers, so null means "never set" and is distinct from false.
     * Unboxing an unset flag into a primitive boolean throws NullPointerException.
     */
    private Boolean assignAble;
    
    public Boolean getAddsignAble() {
		return addsignAble;
	}

	public void setAddsignAble(Boolean addsignAble) {
		this.addsignAble = addsignAble;
	}

	private Boolean addsignAble;
    
    public Boolean getRejectAble() {
		return rejectAble;
	}
    
    
    public Boolean getIsformEditable() {
		return isformEditable;
	}

	public void setIsformEditable(Boolean isformEditable) {
		this.isformEditable = isformEditable;
	}

	public void setRejectAble(Boolean rejectAble) {
		this.rejectAble = rejectAble;
	}

	public Boolean getAssignAble() {
		return assignAble;
	}

	public void setAssignAble(Boolean assignAble) {
		this.assignAble = assignAble;
	}

	private Boolean rejectAble;
    private Boolean addlotsAble;
    private Boolean isformEditable;
    private Boolean delegateAble;
    /**
     * approveType is stored as free text, and nothing in this class checks it against a fixed set
     * of values.
     */
    private String approveType;
    /**
     * Both operation fields hold raw strings; this class never splits or parses them into separate
     * actions.
     */
    private String operations; //启用审批的动作
    private String operationsUnselected;//审批人的其他动作
    /**
     * editablefields is likewise kept as a single string, and any list format inside it is up to
     * the code that reads it.
     */
    private String editablefields;

	

	public Boolean getAddlotsAble() {
		return addlotsAble;
	}

	public void setAddlotsAble(Boolean addlotsAble) {
		this.addlotsAble = addlotsAble;
	}

	public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }

    public List<String> getUserGroups() {
        return userGroups;
    }

    public void setUserGroups(List<String> userGroups) {
        this.userGroups = userGroups;
    }

    public List<String> getOrgs() {
        return orgs;
    }

    public void setOrgs(List<String> orgs) {
        this.orgs = orgs;
    }

    public List<String> getDepts() {
        return depts;
    }

    public void setDepts(List<String> depts) {
        this.depts = depts;
    }

    public String getApproveType() {
        return approveType;
    }

    public void setApproveType(String approveType) {
        this.approveType = approveType;
    }

	public Boolean getDelegateAble() {
		return delegateAble;
	}

	public void setDelegateAble(Boolean delegateAble) {
		this.delegateAble = delegateAble;
	}
	
	public String getOperations() {
		return operations;
	}

	public void setOperations(String operations) {
		this.operations = operations;
	}
	
	public String getOperationsUnselected() {
		return operationsUnselected;
	}

	public void setOperationsUnselected(String operationsUnselected) {
		this.operationsUnselected = operationsUnselected;
	}
	
	public String getEditablefields() {
		return editablefields;
	}

	public void setEditablefields(String editablefields) {
		this.editablefields = editablefields;
	}

}
