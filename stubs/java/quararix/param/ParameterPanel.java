/* Stand-in for the BI server's parameter panel: parameters by id; a parameter affects those that depend on it. */
package quararix.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import quararix.util.UUIDGenerator;

public class ParameterPanel implements IParameterPanel {
	private final String clientId = UUIDGenerator.generate();
	private final Map<String, IParameter> params = new LinkedHashMap<String, IParameter>();

	public String getClientId() {
		return clientId;
	}

	public Map<String, IParameter> getParams() {
		return params;
	}

	public IParameter getParameter(String id) {
		return params.get(id);
	}

	public void addParameter(IParameter parameter) {
		params.put(parameter.getId(), parameter);
	}

	/** A changed value gives each parameter that depends on it (and theirs in turn) its default for the new value. */
	public void setParameterValue(String id, String value, String displayValue) {
		boolean changed = !Objects.equals(value, params.get(id).getValue());
		params.get(id).setValue(value, displayValue);
		for (String dependent : changed ? getRelatedOutputParameterIdList(id) : new ArrayList<String>()) {
			List<String> dependentDefault = getParamDefaultValue(dependent);
			setParameterValue(dependent, dependentDefault.get(0), dependentDefault.get(1));
		}
	}

	private String upstreamValue(String id) {
		String upstream = ((BaseParameter) params.get(id)).getDependsOn();
		return upstream == null || !params.containsKey(upstream) ? null : params.get(upstream).getValue();
	}

	public List<List<String>> getStandbyValues(String id) {
		return ((BaseParameter) params.get(id)).getStandbyValues(upstreamValue(id));
	}

	public ArrayList<String> getParamDefaultValue(String id) {
		return ((BaseParameter) params.get(id)).getDefaultValue(upstreamValue(id));
	}

	public List<String> getRelatedOutputParameterIdList(String id) {
		List<String> related = new ArrayList<String>();
		for (IParameter param : params.values())
			if (id.equals(((BaseParameter) param).getDependsOn()))
				related.add(param.getId());
		return related;
	}

	/** Gives each parameter without a value its default, a parameter after the one it depends on. */
	public void setDefaultValues() {
		for (int pass = 0; pass < params.size(); pass++)
			for (IParameter param : params.values()) {
				String upstream = ((BaseParameter) param).getDependsOn();
				boolean ready = upstream == null || !params.containsKey(upstream) || params.get(upstream).getValue() != null;
				if (param.getValue() == null && ready) {
					List<String> value = getParamDefaultValue(param.getId());
					param.setValue(value.get(0), value.get(1));
				}
			}
	}
}
