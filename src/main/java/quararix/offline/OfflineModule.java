/*
 * Runs the offline feature as a singleton module whose DAO, catalog tree, state and user-manager
 * modules are injected through setters. activate registers the persistence classes, cascade-delete
 * hooks and the "offlinePage" routine. Per-page offline parameter settings are kept through the
 * OfflineParam DAO: they are read, diff-saved, copied, imported from JSON and turned into default
 * value lists. Standby values for those lists come from free-query or OLAP parameters. Publish
 * packs are chosen per user or department and pruned when their task is gone. Offline handler
 * class names are gathered from the portlet XML descriptors.
 */
package quararix.offline;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.GbkJsp;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.decisionpanel.DecisionPanelModule;
import quararix.decisionpanel.moduleref.IDPModule;
import quararix.decisionpanel.moduleref.ModuleType;
import quararix.framework.Framework;
import quararix.framework.IModule;
import quararix.freequery.client.parameter.ParamService;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.repository.OfflineParam;
import quararix.offline.repository.OfflineParamDAO;
import quararix.offline.repository.OfflineParamDAOFactory;
import quararix.offline.repository.PublishPack;
import quararix.offline.repository.PublishPackDAOFactory;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.query.OlapQueryBO;
import quararix.param.IParameter;
import quararix.repository.IDAOModule;
import quararix.scheduletask.repository.ScheduleTaskDAOFactory;
import quararix.scheduletask.repository.Task;
import quararix.scheduletask.routine.builtins.OfflinePage;
import quararix.scheduletask.routine.impl.RoutineRegistry;
import quararix.state.IStateModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * The module fields start as null and are filled only by the setters. activate and any method that
 * touches catalogTreeModule, stateModule or userManagerModule therefore need those setters called
 * first on the same object.
 */
public class OfflineModule implements IModule
{
	private IDAOModule daoModule;
	private ICatalogTreeModule catalogTreeModule;
	private IStateModule stateModule;
	private IUserManagerModule userManagerModule;
	
	private static final Logger logger = Logger.getLogger(OfflineModule.class);
	
    public IUserManagerModule getUserManagerModule() {
		return userManagerModule;
	}

	public void setUserManagerModule(IUserManagerModule userManagerModule) {
		this.userManagerModule = userManagerModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public IDAOModule getDaoModule()
    {
        return daoModule;
    }

    public void setDaoModule(IDAOModule daoModule)
    {
        this.daoModule = daoModule;
    }
    
    /**
     * Created eagerly. getInstance returns this object, so anything injected into another
     * OfflineModule instance is not seen through it.
     */
    static private OfflineModule instance = new OfflineModule();
    
    static public OfflineModule getInstance() {
    	return instance;
    }

    /**
     * The offline-param DAO is handed to the catalog tree for PAGE and SPREADSHEET_REPORT, the
     * same two element types that checkPagesOffline handles.
     */
    public void activate()
    {
		catalogTreeModule.registerCascadeDeleteDAO("PAGE",OfflineParamDAOFactory.getOfflineParamsDAO());
		catalogTreeModule.registerCascadeDeleteDAO("SPREADSHEET_REPORT",OfflineParamDAOFactory.getOfflineParamsDAO());
        daoModule.addPOJOClass(OfflineParam.class);
        daoModule.addPOJOClass(PublishPack.class);
    	RoutineRegistry.getInstance().registerRoutine("offlinePage", OfflinePage.class.getName());
    }
    
    public List<OfflineParam> getPageParamSetting(String pageId)
    {
    	return OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageId);
    }
    
    /**
     * Maps each qualifying child id to the result of checkOnePageOffline. If no child has one of
     * the two types, the map is empty.
     */
    public Map<String,Boolean> checkPagesOffline(String parentId){
    	//只处理页面和电子表格报表，其他类型的子节点跳过
    	Map<String,Boolean> result = new HashMap<String, Boolean>();
    	List<? extends ICatalogElement> subPages = catalogTreeModule.getAllChildren(parentId);
    	for(ICatalogElement subPage:subPages){
    		if(!"PAGE".equals(subPage.getType()) && !"SPREADSHEET_REPORT".equals(subPage.getType()))
    			continue;
    		String pageId = subPage.getId();
    		result.put(pageId, checkOnePageOffline(pageId));
    	}
    	
    	return result;
    }
    
    /**
     * Looks up settings for this page using the literal "notAllowId" as the second key. Any match
     * makes the page not offline-capable. For example, one matching row gives false and none gives
     * true.
     */
    public boolean checkOnePageOffline(String pageId){
    	List<OfflineParam> settings = OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageId, "notAllowId");
    	if(settings.size() > 0)
    		return false;
    	return true;
    }
    
    /**
     * Saves by diff against the stored rows. Null entries are skipped. An empty id gets a new UUID
     * and is saved. An id that matches a stored row copies pageId, paramId, applyRange and values
     * onto that row and updates it. An unmatched id is saved with its given id. For example, with
     * stored {A,B} and incoming {A changed, new}, A is updated, new is inserted and B is deleted.
     */
    public void savePageParamSetting(String pageId,List<OfflineParam> settings)
    {
    	List<OfflineParam> oldSettings = getPageParamSetting(pageId);
    	for(OfflineParam oneSetting:settings)
    	{
    		if(oneSetting == null){
    			continue;
    		}
    		else if(StringUtil.isNullOrEmpty(oneSetting.getId()))
    		{
    			oneSetting.setId(UUIDGenerator.generate());
    			OfflineParamDAOFactory.getOfflineParamsDAO().save(oneSetting);
    		}
    		else
    		{
    			OfflineParam oldSetting = findOldSetting(oneSetting.getId(), oldSettings);
    			if(oldSetting != null)
    			{
    				// Taking the matched row out keeps it from the final deleteAll. It also means
    				// a second incoming entry with the same id no longer finds it and goes through
    				// save.
    				oldSettings.remove(oldSetting);
    				oldSetting.setPageId(oneSetting.getPageId());
    				oldSetting.setParamId(oneSetting.getParamId());
    				oldSetting.setApplyRange(oneSetting.getApplyRange());
    				oldSetting.setValues(oneSetting.getValues());
    				OfflineParamDAOFactory.getOfflineParamsDAO().update(oldSetting);
    			}
    			else
    				OfflineParamDAOFactory.getOfflineParamsDAO().save(oneSetting);
    		}
		}
    	// 剩下未匹配的旧设置被删除
    	OfflineParamDAOFactory.getOfflineParamsDAO().deleteAll(oldSettings);
    }
    
    /**
     * Linear scan that returns the first row whose id equals settingId, or null. The caller has
     * already ruled out a null or empty settingId.
     */
    private OfflineParam findOldSetting(String settingId,List<OfflineParam> oldSettings)
    {
    	OfflineParam oldSetting = null;
    	for(OfflineParam oneSetting:oldSettings)
    	{
    		if(settingId.equals(oneSetting.getId()))
    		{
    			oldSetting = oneSetting;
    			break;
    		}
    	}
    	return oldSetting;
    }
    
    /**
     * A null or empty userid falls back to the current user. The result is the newer of the user's
     * last pack and the last pack of the user's default department, or whichever one exists, or
     * null if neither exists.
     */
    public PublishPack getUserPublishPack(String userid)
    {
    	PublishPack result = null;
		String targetid = userid;
		if(StringUtil.isNullOrEmpty(targetid))
			targetid = stateModule.getCurrentUser().getId();
		PublishPack userResult = PublishPackDAOFactory.getPublishPackDAO().getLastUserPack(targetid);
		PublishPack groupresult = null;
		if(userManagerModule.getDefaultDepartment(targetid)!= null){
			targetid = userManagerModule.getDefaultDepartment(targetid).getId();
			groupresult = PublishPackDAOFactory.getPublishPackDAO().getLastGroupPack(targetid);
		} else {
			// Without a default department only the user pack can be returned. The log shows the
			// userid as passed in, which may be empty when the current user was used.
			logger.error(StringUtil.getLanguageValue("Userdefaultgroupexception") + ":" + userid);
		}
		if(userResult != null && groupresult != null)
			result = (userResult.getCreattime().compareTo(groupresult.getCreattime()) >= 0) ? userResult : groupresult;
		else if(userResult != null)
			result = userResult;
		else
			result = groupresult;
    	return result;
    }
    
    public void cleanGarbagePack(){
		List<PublishPack> allpacks = PublishPackDAOFactory.getPublishPackDAO().findAll();
		for (PublishPack temppack : allpacks) {
			String taskid = temppack.getTaskid();
			// Only text before the first "_" is the task id, for example "abc_2" → "abc". When the
			// underscore is absent or at index 0, the whole value is used.
			int point = taskid.indexOf("_");
			if(point > 0)
				taskid = taskid.substring(0,point);
			Task task = ScheduleTaskDAOFactory.getTaskDAO().load(taskid);
			// A pack whose task no longer loads loses both its stored file resource and its own
			// row.
			if(task == null){
				String fileid = temppack.getFileid();
				FreeQueryDAOFactory.getFilesResourceDAO().deleteById(fileid);
				PublishPackDAOFactory.getPublishPackDAO().delete(temppack);
			}
		}
    }
    
    /**
     * Each source row is copied under newId with a fresh UUID. The rows of srcId are left as they
     * are.
     */
    public void duplicateOfflineParam(String srcId, String newId) {
    	OfflineParamDAO offlineDAO = OfflineParamDAOFactory.getOfflineParamsDAO();
		List<OfflineParam> offlineParams = offlineDAO.getPageParamSetting(srcId);
		for(OfflineParam param:offlineParams) {
			OfflineParam newParam = new OfflineParam();
			newParam.setId(UUIDGenerator.generate());
			newParam.setPageId(newId);
			newParam.setParamId(param.getParamId());
			newParam.setValues(param.getValues());
			newParam.setApplyRange(param.getApplyRange());
			offlineDAO.save(newParam);
		}
	}
    
	/**
	 * All rows stored for resId are deleted first. Then every object in the JSON array is saved
	 * with its own id and pageId from the JSON, with no new UUID and no forcing to resId.
	 */
	public void importOfflineParams(String resId, String offlineStr) {
		OfflineParamDAO offlineDAO = OfflineParamDAOFactory.getOfflineParamsDAO();
		List<OfflineParam> offlineParams = offlineDAO.getPageParamSetting(resId);
		if(offlineParams != null) {
			offlineDAO.deleteAll(offlineParams);
		}
		JSONArray offlineJSON = JSONArray.fromString(offlineStr);
		for(int i=0; i<offlineJSON.length(); i++) {
			OfflineParam offlineParam = new OfflineParam();
			JSONObject jsonParam = offlineJSON.getJSONObject(i);
			offlineParam.setId(jsonParam.getString("id"));
			offlineParam.setPageId(jsonParam.getString("pageId"));
			offlineParam.setParamId(jsonParam.getString("paramId"));
			offlineParam.setValues(jsonParam.getString("values"));
			offlineParam.setApplyRange(jsonParam.getString("applyRange"));
			offlineDAO.save(offlineParam);
		}	
	}
	
	/**
	 * Only the first matching setting is used. Its values JSON is read by "type": "list" takes
	 * staticList, "param" loads standby values for its paramId, and any other type leaves arr
	 * empty, which yields two empty lists. The result is [values, displays], or an empty outer
	 * list when no setting matches.
	 */
	public List<List<Object>> getOfflineDefaultParam(String pageResId,String pid) {
		List<List<Object>> offlineParamsList = new ArrayList<List<Object>>();
		List<OfflineParam> params = OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageResId,pid);
		if(params.size()>0)
		{
			String valuesStr = params.get(0).getValues();
			JSONObject obj = JSONObject.fromString(valuesStr);
			String valueType = obj.getString("type");
			List<Object> valueList = null;
			List<Object> displayValueList = null;
			JSONArray arr = new JSONArray();
			if(valueType.equals("list")){
				arr = obj.getJSONArray("staticList");
			}
			else if(valueType.equals("param")){
				String paramId = obj.getString("paramId");
				arr = getOfflineParamStandByValues(paramId);
			}
			valueList = new ArrayList<Object>();
			displayValueList = new ArrayList<Object>();
			
			for(int i=0;i<arr.length();i++)
			{
				// Each element is read as a string and parsed again as a JSON array: index 0 is
				// the value and index 1 the display text. For example, "[\"1\",\"One\"]" adds "1"
				// and "One".
				JSONArray param = JSONArray.fromString(arr.getString(i));
				valueList.add(param.getString(0));
				displayValueList.add(param.getString(1));
			}
			offlineParamsList.add(valueList);	
			offlineParamsList.add(displayValueList);
		}	
		return offlineParamsList;
	}
	
	/**
	 * A stored free-query Parameter takes precedence. Otherwise an id containing "APPARAM." is
	 * treated as an OLAP parameter, and any other id gives an empty array. Each entry is a
	 * two-element [value, display] array.
	 */
	public JSONArray getOfflineParamStandByValues(String paramId) {
		JSONArray pvaluesArray = new JSONArray();
		Parameter pObject = (Parameter)FreeQueryDAOFactory.getParameterDAO().load(paramId);
		if(pObject != null) {
			GridData pvalues = ParamService.getInstance().getParamStandbyValue(paramId);
			if(pvalues != null){
				int rows = pvalues.getRowsCount();
				int columns = pvalues.getColumnsCount();
				if(rows>0){
					for(int i=0;i<pvalues.getRowsCount();i++)	{
						String realValue = pvalues.get(i, 0).getDisplayValue();
						String disValue = "";
						// With a single column the value is also its display, for example
						// ["BJ","BJ"].
						if(columns>1){
							disValue = pvalues.get(i, 1).getDisplayValue();
						} else {
							disValue = realValue;
						}
						JSONArray tempArray = new JSONArray();
						tempArray.put(realValue);
						tempArray.put(disValue);
						pvaluesArray.put(tempArray);
					}
				}
			}
		} else if(paramId.indexOf("APPARAM.") > -1) {
			OlapParameter op = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(paramId);
			// Each call creates a new OLAP query on the parameter's cube. The parameter is added
			// to that query's panel so the query identified by clientId holds it when its standby
			// values are requested.
			String clientId = OlapQueryService.getInstance().createQuery(op.getCube().getId());
			OlapQueryBO olapQuery = OlapQueryService.getInstance().getOlapQueryBO(clientId);
			IDPModule module = DecisionPanelModule.getInstance().getModuleProvider(ModuleType.OLAP);
			IParameter olapParameter = module.getPageParamObject(paramId);	
			olapQuery.getParameterPanel().addParameter(olapParameter);
			ArrayList<ArrayList<String>> temp = OlapQueryService.getInstance().getParamStandbyValue(clientId, paramId);
			for (ArrayList<String> standByValue: temp) {
				JSONArray tempArray = new JSONArray();
				tempArray.put(standByValue.get(0));
				tempArray.put(standByValue.get(1));
				pvaluesArray.put(tempArray);
			}
		}
		return pvaluesArray;
	}
	
	/**
	 * Scans every <portlet> element in the document. Only direct child elements named
	 * offline-handler count, and only when their first child has a non-empty node value. The set
	 * drops duplicates, and values are not trimmed.
	 */
	private Set<String> getOfflineHandlerFromDocument(Document doc) {
		Set<String> offlineHandlers = new HashSet<String>();
		NodeList portlets = doc.getElementsByTagName("portlet");
		for(int n = 0 ; n < portlets.getLength(); n++)
		{
			Element portletEl = (Element) portlets.item(n);
			NodeList childNodes = portletEl.getChildNodes();
			for(int i = 0 ; i < childNodes.getLength(); i++)
			{
				Node childNode = childNodes.item(i);
				// Text and other non-element children are skipped. An offline-handler whose first
				// child is an element has a null node value and is ignored.
				if(childNode instanceof Element)
				{
					String nodeName = childNode.getNodeName();
					Node first = childNode.getFirstChild();
					if(first != null) {
						String nodeValue = first.getNodeValue();
						if(nodeName.equals("offline-handler") && !StringUtil.isNullOrEmpty(nodeValue)) {
							offlineHandlers.add(nodeValue);
						}
					}
				}
			}
		}
		return offlineHandlers;
	}
	
	/**
	 * Returns the union of handlers from /WEB-INF/systemPortlet.xml and from each
	 * /META-INF/portlet.xml the resource locator finds. Any exception is logged and whatever was
	 * collected so far is returned.
	 */
	public Set<String> getOfflineHandlerClass()
	{
		Set<String> offlineHandlers = new HashSet<String>();
		ServletContext context = (ServletContext)Framework.getInstance().getServletContext();
		try {
			Document doc = null;
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			
			String fileDir = "/WEB-INF/systemPortlet.xml";
			InputStream is = context.getResourceAsStream(fileDir);
			if(is == null)
				throw new FileNotFoundException(fileDir);
			try {
				doc = db.parse(is);
			} finally {
				is.close();
			}
			Set<String> sysHandlers = getOfflineHandlerFromDocument(doc);
			if(sysHandlers != null && sysHandlers.size() > 0) {
				offlineHandlers.addAll(sysHandlers);
			}
			
			fileDir = "/META-INF/portlet.xml";
			List<InputStream> iss = GbkJsp.resourceLocator.getAllResourceAsStream(fileDir);
			if(iss == null || iss.size() == 0)
				return offlineHandlers;
			
			try {
				for(InputStream s:iss)
				{
					doc = db.parse(s);
					Set<String> handler = getOfflineHandlerFromDocument(doc);
					if(handler != null && handler.size()>0 ) {
						offlineHandlers.addAll(handler);
					}
				}
			} finally {
				// Every stream is closed, even when parsing one of them fails, and that failure
				// stops the remaining descriptors from being read.
				for(InputStream s:iss)
					s.close();
			}
		} catch (Exception e) {
			logger.error(e);
		}
		return offlineHandlers;
	}
}
