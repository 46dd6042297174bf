package com.galnovex.bpm.core.impl;

/**
 * Stand-in for the BPM server's query parameters: paging, id, tenant and the code/name filters shared by the user, org and
 * user group queries.
 */
public abstract class QueryParam {

	private int firstResult;
	private int maxResults;
	private String id;
	private String tenantId;
	private String codeLike;
	private String codeLikeIgnoreCase;
	private String nameLikeIgnoreCase;

	public int getFirstResult() {
		return firstResult;
	}

	public void setFirstResult(int firstResult) {
		this.firstResult = firstResult;
	}

	public int getMaxResults() {
		return maxResults;
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public QueryParam tenantId(String tenantId) {
		this.tenantId = tenantId;
		return this;
	}

	public String getCodeLike() {
		return codeLike;
	}

	public void setCodeLike(String codeLike) {
		this.codeLike = codeLike;
	}

	public String getCodeLikeIgnoreCase() {
		return codeLikeIgnoreCase;
	}

	public void setCodeLikeIgnoreCase(String codeLikeIgnoreCase) {
		this.codeLikeIgnoreCase = codeLikeIgnoreCase;
	}

	public String getNameLikeIgnoreCase() {
		return nameLikeIgnoreCase;
	}

	public void setNameLikeIgnoreCase(String nameLikeIgnoreCase) {
		this.nameLikeIgnoreCase = nameLikeIgnoreCase;
	}
}
