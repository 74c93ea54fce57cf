/*
 * Plain bean for one stored offline parameter setting: it ties a page and a parameter id to an
 * apply range and a values text.
 */
package quararix.offline.repository;

/**
 * One offline parameter setting of a page (table t_offline_params).
 */
public class OfflineParam {
	private String id;
	private String pageId;
	private String paramId;
	private String applyRange;
	/**
	 * Raw text. The tests store JSON here, such as a list definition carrying a type field, or an
	 * empty array.
	 */
	private String values;

	public OfflineParam() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPageId() {
		return pageId;
	}

	public void setPageId(String pageId) {
		this.pageId = pageId;
	}

	public String getParamId() {
		return paramId;
	}

	public void setParamId(String paramId) {
		this.paramId = paramId;
	}

	public String getApplyRange() {
		return applyRange;
	}

	public void setApplyRange(String applyRange) {
		this.applyRange = applyRange;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}
}
