/*
 * Base class for handlers that build an offline package by running servlet requests in-process and
 * capturing what they produce. Page output is either kept as text in the generator's resource JSON
 * or streamed into a named package entry. RMI calls go through RMIServlet, and each answer is
 * recorded in whichever JSON map the generator currently marks as the recording target. For a
 * parameter panel, the parameters are ordered by dependency and the root parameters found. The
 * code then walks every combination of the roots' candidate values, switching the recording target
 * to a map keyed by the current values of all parameters so each state's answers are stored apart.
 * Subclasses override the empty lifecycle hooks, and init must run before anything reads pageId or
 * offlineOutputStream.
 */
package quararix.offline.impl.handler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

import quararix.catalogtree.ICatalogElement;
import quararix.decisionpanel.parameter.OutputPageParameter;
import quararix.decisionpanel.portal.IPageParam;
import quararix.decisionpanel.portal.OfflineResources;
import quararix.fake.FakeHttpResponse;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.macro.IMacroModule;
import quararix.macro.ModuleType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.IOfflineOutputStream;
import quararix.offline.OfflineFileType;
import quararix.offline.OfflineModule;
import quararix.offline.impl.OfflineGenerator;
import quararix.offline.impl.OfflineRmiCallback;
import quararix.offline.impl.RMIKey;
import quararix.offline.repository.OfflineParam;
import quararix.offline.repository.OfflineParamDAOFactory;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.ParameterBean;
import quararix.state.IStateModule;
import quararix.util.StringUtil;

/**
 * 离线包生成处理基类
 *
 */
@SuppressWarnings("deprecation")
public abstract class OfflineHandler {

    /**
     * Shared generation context: its request, session and JSON maps (resources, recorded RMI
     * answers, the current recording target) are read and replaced by the download, RMI and
     * parameter-walk methods here.
     */
    public OfflineGenerator generator;

    /**
     * Set by init and not read by any method in this class.
     */
    public String pageId;
    /**
     * Set by init; the download methods write to generator.offlineOutputStream instead of this
     * field.
     */
    public IOfflineOutputStream offlineOutputStream;

    /**
     * Created on the first processMacroModule call with this handler as its owner, then reused for
     * later modules.
     */
    public OfflineMacroHandler offlineMacroHandler;

    /**
     * 记录输出过程中参数当前值的变化
     */
    public Map<String, String> currentParamValues;

    /**
     * 同一个离线包生成中值传递的参数
     */
    public Map<String, ParameterBean> jumpParamValues;

    /**
     * 记录参数与受其影响的下级输出参数列表的对应关系：Map<paramId,List<outPutParamId>>
     */
    public Map<String, JSONArray> relatedOutputParameterMap;

    /**
     * Entries of relatedOutputParameterMap taken after non-root parameters are removed;
     * generateParamStandby walks it by index, and an index equal to its size marks the end of one
     * combination of root values.
     */
    public List<Map.Entry<String, JSONArray>> relatedOutputParameterEntryList;

    /**
     * 记录输出参数与受其影响的其他参数列表的对应关系：key:输出参数Id ,value:受其影响参数Id集合
     */
    public Map<String, Set<String>> relateOutputParameterMap;

    /**
     * 同义参数map
     */
    public Map<String, String> synonymParameterMap;
    /**
     * 同义参数值map
     */
    public Map<String, JSONArray> synonymParameterValue;

    public OfflineGenerator getGenerator() {
        return generator;
    }

    public void setGenerator(OfflineGenerator generator) {
        this.generator = generator;
    }

    /**
     * Only the generator is set here; the per-panel maps stay null until generateParamPanelStandby
     * builds them, and jumpParamValues is never assigned in this class.
     */
    public OfflineHandler(OfflineGenerator generator) {
        this.generator = generator;
    }

    /**
     * Stores the page id and stream; open, process, close and destroy do nothing by default, so a
     * subclass overrides only the stages it needs.
     */
    public void init(String pageId, IOfflineOutputStream offlineOutputStream) throws ServletException, IOException {
        this.pageId = pageId;
        this.offlineOutputStream = offlineOutputStream;
    }

    public void destroy() throws ServletException, IOException {
    }

    public void open(OfflineHandlerStatus status) throws ServletException, IOException {
    }

    public void process(OfflineHandlerStatus status) throws ServletException, IOException {
    }

    public void close(OfflineHandlerStatus status) throws ServletException, IOException {
    }

    /**
     * URLs are fetched in order, and an exception from one stops the rest because it propagates
     * out of the loop.
     */
    protected void downloadGBKResources(String[] urls) throws ServletException, IOException {
        for (String url : urls) {
            downloadGBKResource(url);
        }
    }

    protected void downloadGBKResource(String url) throws ServletException, IOException {
        // A URL ending in .stub is fetched as given and any other is routed through gbk.jsp, e.g.
        // "a.js" is fetched from "gbk.jsp?name=vision/a.js" but still stored under the name
        // "a.js".
        downloadGBKResource(url, url.endsWith(".stub") ? url : "gbk.jsp?name=vision/" + url);
    }

    /**
     * @param name 资源名称
     * @param url  访问URL
     */
    protected void downloadGBKResource(String name, final String url) throws ServletException, IOException {
        // The state module's request and session are captured before the forward and put back at
        // the end, so whatever the forwarded page sets there does not carry into later steps.
        IStateModule stateModule = OfflineModule.getInstance().getStateModule();
        HttpSession session = stateModule.getSession();
        HttpServletRequest request = stateModule.getRequest();

        /* 使用FakeHttpResponse 获取URL内容 */
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The body is collected in memory rather than written to the package, then stored as a
        // UTF-8 string in json_offline_resources under name; a later call with the same name
        // replaces the earlier text.
        FakeHttpResponse fakeHttpResponse = new FakeHttpResponse(baos);
        // The wrapper forces GET and reports url as the request URI, so the target sees a plain
        // page fetch however the generator's own request arrived.
        generator.request.getRequestDispatcher(url).forward(new HttpServletRequestWrapper(generator.request) {
            public String getMethod() {
                return "GET";
            }

            public String getRequestURI() {
                return url;
            }

        }, fakeHttpResponse);
        // Flushing before reading baos pushes any content still buffered in the response into the
        // byte stream.
        fakeHttpResponse.flushBuffer();

        generator.json_offline_resources.put(name, baos.toString("UTF-8"));

        stateModule.setRequest(request);
        stateModule.setSession(session);
    }

    /**
     * Each resource is stored under its own URL as its name.
     */
    protected void downloadResources(String[] urls) throws IOException, ServletException {
        for (String url : urls) {
            downloadResource(url);
        }
    }

    protected void downloadResource(String url) throws IOException, ServletException {
        downloadResource(url, url);
    }

    /**
     * @param name 资源名称
     * @param url  访问URL
     */
    protected void downloadResource(String name, final String url) throws IOException, ServletException {
        IStateModule stateModule = OfflineModule.getInstance().getStateModule();
        HttpSession session = stateModule.getSession();
        HttpServletRequest request = stateModule.getRequest();

        // startResource and endResource bracket the forwarded output, so the page body streams
        // straight into the package entry named name; the two calls must stay paired around the
        // forward.
        generator.offlineOutputStream.startResource(name);
        FakeHttpResponse response = new FakeHttpResponse(generator.offlineOutputStream.getOutputStream());
        generator.request.getRequestDispatcher(url).forward(new HttpServletRequestWrapper(generator.request) {
            public String getMethod() {
                return "GET";
            }

            public String getRequestURI() {
                return url;
            }
        }, response);
        response.flushBuffer();
        generator.offlineOutputStream.endResource();

        stateModule.setRequest(request);
        stateModule.setSession(session);
    }

    /**
     * Public entry point that always runs the call and never returns a cached answer.
     */
    public String rmi(String className, String methodName, Object... params) throws ServletException, IOException {
        return rmi(false, className, methodName, params);
    }

    /**
     * Chosen by overload resolution when the arguments are already a JSONArray, as in
     * setJumParameterPanel; the array goes to RMIKey whole instead of being spread as varargs.
     */
    String rmi(String className, String methodName, JSONArray params) throws ServletException, IOException {
        RMIKey rmiKey = new RMIKey(className, methodName, params);
        return rmi(false, className, methodName, rmiKey);
    }

    /**
     * With checkDuplicate true, a non-empty answer already recorded under the same key in the
     * current recording map is returned without calling the servlet.
     */
    String rmi(boolean checkDuplicate, String className, String methodName, Object... params) throws ServletException, IOException {
        RMIKey rmiKey = new RMIKey(className, methodName, params);
        return rmi(checkDuplicate, className, methodName, rmiKey);
    }

    private String rmi(boolean checkDuplicate, String className, String methodName, RMIKey rmiKey) throws ServletException, IOException {
        // The key's string form identifies the call by class, method and parameters, and is where
        // the answer is stored and looked up.
        String rmiKeyStr = rmiKey.toString();

        if (checkDuplicate) {
            // Only the current recording map is searched, so an answer recorded for another
            // parameter state does not count, and an empty stored string counts as missing.
            String ret = generator.json_offline_current_rmis.optString(rmiKeyStr);
            if (ret != null && !ret.equals("")) {
                return ret;
            }
        }

        HttpServletRequest request = generator.request;
        // The call is passed to RMIServlet through attributes set on the shared generator request.
        request.setAttribute("className", className);
        request.setAttribute("methodName", methodName);
        request.setAttribute("params", rmiKey.getParams());

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // include is used instead of forward, and the wrapper presents the call as a form-encoded
        // UTF-8 POST.
        request.getRequestDispatcher("RMIServlet").include(new HttpServletRequestWrapper(request) {
            public String getContentType() {
                return "application/x-www-form-urlencoded;charset=UTF-8";
            }

            public String getMethod() {
                return "POST";
            }
        }, new FakeHttpResponse(baos));

        String content = baos.toString("UTF-8");

        // Each fresh answer is recorded in whatever map json_offline_current_rmis points to right
        // now; the parameter walk relies on this by switching that pointer before each call so
        // answers land under the right state.
        generator.json_offline_current_rmis.put(rmiKeyStr, content);

        // Only params is removed, so className and methodName stay on the request until the next
        // call overwrites them; the state module is then pointed back at the generator's request
        // and session.
        request.removeAttribute("params");
        OfflineModule.getInstance().getStateModule().setRequest(request);
        OfflineModule.getInstance().getStateModule().setSession(generator.session);
        return content;
    }

    /**
     * 在离线包输出过程中自动完成参数初始化和参数级联的RMI调用,收集参数的初始值以及其影响的参数,
     * 并把这些参数值与RMI结果的对应关系放到离线包中,供离线包运行时模拟还原.
     */
    public void generateParamPanelStandby(String clientId, IParameterPanel paramPanel, OfflineRmiCallback rmiCallback) throws ServletException, IOException {
        // Each client id gets one recording map in json_offline_rmis_map; a newly made map also
        // becomes the current recording target, while an existing one is reused and the current
        // target is left as it is.
        generator.json_portletRmi = generator.json_offline_rmis_map.optJSONObject(clientId);
        if (generator.json_portletRmi == null) {
            generator.json_offline_current_rmis = generator.json_portletRmi = new JSONObject();
            generator.json_offline_rmis_map.put(clientId, generator.json_portletRmi);
            generator.json_portletRmi.put("parameterPanelClientId", paramPanel.getClientId());
        }

        // Both dependency maps are rebuilt per panel: relatedOutputParameterMap maps a parameter
        // to the ids it affects, relateOutputParameterMap maps an affected id to the parameters
        // affecting it, in discovery order.
        relatedOutputParameterMap = new HashMap<String, JSONArray>();
        relateOutputParameterMap = new HashMap<String, Set<String>>();
        Set<String> relatedSet = new HashSet<String>();
        Map<String, JSONArray> defaultStandbyValues = new HashMap<String, JSONArray>();
        Map<String, IParameter> params = paramPanel.getParams();

        // 生成同义参数Map
        synonymParameterMap = new HashMap<String, String>();
        // Two parameters are synonyms when a ReportParameterBO references an OutputParameter whose
        // first child equals the id of an OutputPageParameter on the panel; page parameter P1 with
        // report parameter R1 referencing an output parameter whose children start with P1 gives
        // P1→R1 and R1→P1.
        synonymParameterValue = new HashMap<String, JSONArray>();
        for (IParameter param : params.values()) {
            if (param instanceof OutputPageParameter) {
                for (IParameter other : params.values()) {
                    if (other instanceof ReportParameterBO) {
                        ReportParameterBO reportParam = (ReportParameterBO) other;
                        if (reportParam.getReferencedParameter() instanceof OutputParameter) {
                            OutputParameter outputParam = (OutputParameter) reportParam.getReferencedParameter();
                            if (StringUtil.equals(param.getId(), (String) outputParam.getChildren().get(0))) {
                                synonymParameterMap.put(param.getId(), other.getId());
                                synonymParameterMap.put(other.getId(), param.getId());
                            }
                        }
                    }
                }
            }
        }

        // addOrderParams lists each parameter after everything it affects, so for A affecting B
        // and B affecting C the order is C, B, A; the LinkedHashSet keeps that order and holds
        // each id once.
        Set<String> orderParams = new LinkedHashSet<String>();
        for (String paramId : params.keySet()) {
            addOrderParams(paramPanel, orderParams, paramId);
        }

        // 首先设置所有没有默认值的参数值
        List<String> paramIds = new ArrayList<String>(orderParams);
        // Walking the order backwards visits upstream parameters first (A, B, C above), so a
        // parameter without a value gets its default only after the parameters affecting it have
        // theirs; index 0 of the default list is the value, index 1 the display value.
        for (int i = paramIds.size() - 1; i >= 0; i--) {
            IParameter param = params.get(paramIds.get(i));
            if (param.getParamValue() == null) {
                ArrayList<String> defaultValues = paramPanel.getParamDefaultValue(paramIds.get(i));
                String value = defaultValues.get(0);
                String displayValue = defaultValues.get(1);
                param.setValue(value, displayValue);
            }
        }

        for (String paramId : orderParams) {
            // The dependency query goes through rmi, so its answer is also recorded in the current
            // recording map.
            String ret = rmi("ParameterPanelService", "getRelatedOutputParameterIdList", new Object[]{paramPanel.getClientId(), paramId});
            JSONArray result = JSONObject.fromString(ret).getJSONArray("result");
            for (int i = 0; i < result.length(); i++) {
                String relatedId = result.getString(i);
                // Every id in the answer is affected by paramId, and marking it in relatedSet lets
                // it be dropped from the starting points further down.
                Set<String> relateSet = relateOutputParameterMap.get(relatedId);
                if (relateSet == null) {
                    relateSet = new LinkedHashSet<String>();
                    relateOutputParameterMap.put(relatedId, relateSet);
                }
                relateSet.add(paramId);
                relatedSet.add(relatedId);
            }
            relatedOutputParameterMap.put(paramId, result);
            // Standby values are fetched once here for every parameter; an answer without a result
            // array is logged and the parameter skipped, while its related list stays in place.
            ret = handleParamStandbyValue(paramPanel, paramId);
            JSONObject paramResultObj = JSONObject.fromString(ret);
            if (paramResultObj.optJSONArray("result") == null) {
                Logger.getLogger(OfflineHandler.class).error(StringUtil.getLanguageValue("Anomalyofparameter") + ":" + paramId);
                continue;
            }

            defaultStandbyValues.put(paramId, paramResultObj.getJSONArray("result"));
        }

        // 只保留不受其他参数影响的参数作为输出起点
        for (String related : relatedSet) {
            relatedOutputParameterMap.remove(related);
        }

        // Holds every parameter's value in the panel's key order; its JSON form keys each recorded
        // state, so the fixed insertion order makes equal states give equal keys.
        currentParamValues = new LinkedHashMap<String, String>();
        for (String paramId : params.keySet()) {
            currentParamValues.put(paramId, params.get(paramId).getValue());
        }

        // defaultStatus is the starting state and relateParam the affected-to-affecting map, both
        // kept for the offline runtime to rebuild states.
        generator.json_portletRmi.put("defaultStatus", JSONObject.fromBean(currentParamValues));
        generator.json_portletRmi.put("relateParam", relateOutputParameterMap);

        // The roots come out in HashMap iteration order, and generateParamStandby walks them by
        // index starting at 0.
        relatedOutputParameterEntryList = new ArrayList<Map.Entry<String, JSONArray>>(relatedOutputParameterMap.entrySet());

        OfflineModule.getInstance().getStateModule().setRequest(generator.request);
        OfflineModule.getInstance().getStateModule().setSession(generator.session);
        generateParamStandby(paramPanel, 0, false, rmiCallback);
        // The "default" entry of json_offline_rmis_map is read with getJSONObject, so it has to
        // exist before this method is called.
        generator.json_offline_current_rmis = generator.json_offline_rmis_map.getJSONObject("default");
    }

    /**
     * Builds a fake getParamDefaultValue answer from the offline setting: a list setting yields
     * its first static entry, a param setting yields the stored parameter's default and display
     * value. The answer is registered through generator.fakeRmi and returned; with no setting, an
     * unknown type or a parameter that does not load, "" is returned and nothing is registered.
     */
    private String handleParamDefaultValue(IParameterPanel paramPanel, String pid) {
        OfflineResources offlineResources = generator.offlineResources;
        String pageResId = (offlineResources == null) ? null : offlineResources.getPageBO().getPageInfo().getId();
        String ret = "";
        JSONObject valueObj = getParamValueObjByPid(pageResId, pid);
        if (valueObj != null) {
            String valueType = valueObj.getString("type"); // list or param
            if (valueType.equals("list")) {
                JSONObject fakeResultObj = new JSONObject();
                JSONArray values = valueObj.getJSONArray("staticList");

                fakeResultObj.put("retCode", 0);
                fakeResultObj.put("result", values.get(0));

                ret = fakeResultObj.toString();
                generator.fakeRmi(ret, "ParameterPanelService", "getParamDefaultValue", paramPanel.getClientId(), pid);
            } else if (valueType.equals("param")) {
                String paramId = valueObj.getString("paramId");
                Parameter pObject = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(paramId);
                if (pObject != null) {
                    JSONArray pvaluesArray = new JSONArray();
                    pvaluesArray.put(pObject.getDefaultValue());
                    pvaluesArray.put(pObject.getDisplayValue());

                    JSONObject fakeResultObj = new JSONObject();

                    fakeResultObj.put("retCode", 0);
                    fakeResultObj.put("result", pvaluesArray);
                    ret = fakeResultObj.toString();
                    generator.fakeRmi(ret, "ParameterPanelService", "getParamDefaultValue", paramPanel.getClientId(), pid);
                }
            }
        }
        return ret;
    }

    /**
     * Depth-first walk over the affected ids where children are added before paramId, and an id
     * already in the set returns at once, so the shared set is both the visited mark and the
     * result.
     */
    protected void addOrderParams(IParameterPanel paramPanel, Set<String> orderParams, String paramId) {
        if (orderParams.contains(paramId))
            return;
        List<String> params = paramPanel.getRelatedOutputParameterIdList(paramId);
        for (String related : params) {
            addOrderParams(paramPanel, orderParams, related);
        }
        orderParams.add(paramId);
    }

    /**
     * Produces the getParamStandbyValue answer for pid as a JSON string whose result is a list of
     * [value, display] pairs. An offline setting for pid or its synonym supplies a static list or
     * stored values; without one a live RMI is made. Multi-select parameters then get their option
     * combinations, and an iteration dependency query is made last so its answer is recorded.
     */
    public String handleParamStandbyValue(IParameterPanel paramPanel, String pid) throws ServletException, IOException {
        OfflineResources offlineResources = generator.offlineResources;
        String pageResId = (offlineResources == null) ? null : offlineResources.getPageBO().getPageInfo().getId();

        boolean isMultSelect = paramPanel.getParameter(pid).isMultSelect();
        String componentDefine = paramPanel.getParameter(pid).getComponentDefine();
        JSONObject define = JSONObject.fromString(componentDefine);
        // noNull comes from the component definition JSON, and a missing key reads as false.
        boolean noNull = define.optBoolean("noNull");

        String ret = "";
        JSONObject valueObj = getParamValueObjByPid(pageResId, pid);
        if (valueObj == null && synonymParameterMap != null && synonymParameterMap.containsKey(pid)) {
            String synonymPid = synonymParameterMap.get(pid);
            valueObj = getParamValueObjByPid(pageResId, synonymPid);
        }

        if (valueObj != null) {
            String valueType = valueObj.getString("type"); // list or param
            if (valueType.equals("list")) {
                // A static list setting is registered as a fake standby answer and also placed on
                // the request under "clientId-pid".
                JSONObject fakeResultObj = new JSONObject();
                fakeResultObj.put("retCode", 0);
                fakeResultObj.put("result", valueObj.get("staticList"));
                ret = fakeResultObj.toString();
                generator.fakeRmi(ret, "ParameterPanelService", "getParamStandbyValue", paramPanel.getClientId(), pid);

                generator.request.setAttribute(paramPanel.getClientId() + "-" + pid, valueObj.get("staticList"));
            } else if (valueType.equals("param")) {
                String paramId = valueObj.getString("paramId");
                // The stored candidate values of the referenced parameter become the result and
                // are placed on the request the same way.
                JSONArray pvaluesArray = OfflineModule.getInstance().getOfflineParamStandByValues(paramId);
                JSONObject fakeResultObj = new JSONObject();
                fakeResultObj.put("retCode", 0);
                fakeResultObj.put("result", pvaluesArray);
                ret = fakeResultObj.toString();
                generator.fakeRmi(ret, "ParameterPanelService", "getParamStandbyValue", paramPanel.getClientId(), pid);

                generator.request.setAttribute(paramPanel.getClientId() + "-" + pid, pvaluesArray);


                String resid = (String) generator.request.getAttribute("resid");
                // The user's own parameter info for the current resource is fetched; an entry
                // whose name equals the third dot-separated part of pid ("region" for
                // "PARAM.sales.region") and has both value and display value is put first among
                // the candidates, and that user-info answer is registered as a fake RMI as well.
                String paramInfoRet = rmi("ParameterPanelService", "getUserParamInfo", new Object[]{resid});
                JSONObject paramInfoObj = JSONObject.fromString(paramInfoRet);
                if (paramInfoObj != null && !paramInfoObj.isNullObject()) {
                    String userInfoStr = paramInfoObj.optString("result");
                    if (!StringUtil.isNullOrEmpty(userInfoStr)) {
                        JSONArray userInfos = JSONArray.fromString(userInfoStr);
                        for (int i = 0; i < userInfos.length(); i++) {
                            JSONObject userInfo = userInfos.getJSONObject(i);
                            if (userInfo == null || userInfo.isNullObject()) {
                                continue;
                            }
                            String pname = userInfo.optString("name");
                            List<String> pidArr = StringUtil.split(pid, ".");
                            String pidName = pidArr.size() > 2 ? pidArr.get(2) : "";
                            if (pname == null || pidName == null || !pidName.equals(pname)) {
                                continue;
                            }
                            String userInfoValue = userInfo.optString("value");
                            String userInfoDisPlay = userInfo.optString("displayValue");
                            if (StringUtil.isNullOrEmpty(userInfoValue) || StringUtil.isNullOrEmpty(userInfoDisPlay)) {
                                continue;
                            }
                            // The two strings are placed unquoted inside array brackets and
                            // parsed, so they are read as JSON values.
                            JSONArray userInfoValues = new JSONArray("[" + userInfoValue + "," + userInfoDisPlay + "]");
                            pvaluesArray.insert(0, userInfoValues);
                            generator.fakeRmi(paramInfoRet, "ParameterPanelService", "getUserParamInfo", paramPanel.getClientId(), pid);
                            fakeResultObj.put("retCode", 0);
                            fakeResultObj.put("result", pvaluesArray);
                            ret = fakeResultObj.toString();
                        }
                    }
                }


            }
        }
        // Without an offline answer the live service is called; with noNull set, a pair of empty
        // value and display is appended to the end of its result.
        if (StringUtil.isNullOrEmpty(ret)) {
            ret = rmi("ParameterPanelService", "getParamStandbyValue", new Object[]{paramPanel.getClientId(), pid});

            if (noNull) {
                JSONObject resultObj = JSONObject.fromString(ret);
                if (resultObj.has("result")) {
                    JSONArray array = resultObj.getJSONArray("result");
                    JSONArray newValue = new JSONArray();

                    newValue.put("");
                    newValue.put("");
                    array.put(newValue);

                    resultObj.put("result", array);
                    ret = resultObj.toString();
                }
            }
        }

        if (isMultSelect) {
            JSONObject resultObj = JSONObject.fromString(ret);
            if (resultObj.has("result")) {
                JSONArray oldArray = resultObj.getJSONArray("result");
                JSONArray newArray = new JSONArray();
                int length = oldArray.length();
                // Up to 6 options, every non-empty subset is built from the bits of i, joining
                // values and display values with commas: options a, b, c give i = 1..7 → a, b,
                // a,b, c, a,c, b,c, a,b,c. Above 6 options (63 or more subsets) the result is kept
                // unchanged.
                if (length > 6) {
                    //选项超过6个的话就不用组合全选了
                } else {
                    int total = (int) Math.pow(2, length);
                    for (int i = 1; i < total; i++) {
                        StringBuilder paramRealValue = new StringBuilder();
                        StringBuilder paramDisplayValue = new StringBuilder();
                        for (int j = 0; j < length; j++) {
                            int position = (int) Math.pow(2, j);
                            int check = position & i;
                            if (check > 0) {
                                JSONArray oldvalueArray = oldArray.getJSONArray(j);
                                paramRealValue.append(oldvalueArray.getString(0) + ",");
                                paramDisplayValue.append(oldvalueArray.getString(1) + ",");
                            }
                        }
                        paramRealValue.deleteCharAt(paramRealValue.length() - 1);
                        paramDisplayValue.deleteCharAt(paramDisplayValue.length() - 1);
                        JSONArray newvalueArray = new JSONArray();
                        newvalueArray.put(paramRealValue.toString());
                        newvalueArray.put(paramDisplayValue.toString());
                        newArray.put(newvalueArray);
                    }
                    // Subsets are reordered with single values first, judged by whether the value
                    // holds a comma, so the example becomes a, b, c, a,b, a,c, b,c, a,b,c; an
                    // input value that itself contains a comma is sorted with the combinations.
                    JSONArray singArray = new JSONArray();
                    JSONArray mulArray = new JSONArray();
                    for (int i = 0; i < newArray.length(); i++) {
                        JSONArray newvalueArray = newArray.getJSONArray(i);
                        String paramRealValue = newvalueArray.getString(0);
                        if (paramRealValue.indexOf(",") == -1) {
                            singArray.put(newvalueArray);
                        } else {
                            mulArray.put(newvalueArray);
                        }
                    }
                    for (int i = 0; i < mulArray.length(); i++) {
                        JSONArray newvalueArray = mulArray.getJSONArray(i);
                        singArray.put(newvalueArray);
                    }
                    newArray = singArray;
                    resultObj.put("result", newArray);
                    ret = resultObj.toString();
                }


            }
        }

        rmi("ParameterPanelService", "getIterationRelatedOutputParameterIdList", new Object[]{paramPanel.getClientId(), pid});                //加载迭代相关的输出参数，保证被迭代字段能在后面输出

        return ret;
    }

    /**
     * Returns the offline value setting for pid, a JSON object whose type is list or param, or
     * null. The thread's offlineParams JSON is tried first, then stored page settings for pid,
     * then for an id rebuilt from output parameters or any page setting with the same last id
     * part, and last for the public parameter id; the first setting found wins.
     */
    public JSONObject getParamValueObjByPid(String pageResId, String pid) {
        JSONObject valueObj = null;
        JSONObject threadSettingObj = null;
        String publicParamId = "";
        // The page parameter with this id supplies the public parameter id used as a fallback key;
        // without a page or a match it stays empty and the final stored-settings fallback is
        // skipped.
        if (generator.offlineResources != null && generator.offlineResources.getPageBO().getParamList() != null) {
            for (IPageParam pageParam : generator.offlineResources.getPageBO().getParamList()) {
                if (pageParam.getId().equals(pid)) {
                    publicParamId = pageParam.getPublicParamId();
                    break;
                }
            }
        }
        String threadSetting = (String) OfflineModule.getInstance().getStateModule().getThreadAttribute("offlineParams");
        if (!StringUtil.isNullOrEmpty(threadSetting)) {
            threadSettingObj = JSONObject.fromString(threadSetting);
        }

        if (threadSettingObj != null && !threadSettingObj.isNullObject()) {
            if (pageResId == null)//没有页面时按参数名取设置
            {
                // With pid "PARAM.sales.region" the setting is looked up under "region"; a pid
                // without a dot is used whole.
                String pname = pid.substring(pid.lastIndexOf(".") + 1);
                valueObj = threadSettingObj.optJSONObject(pname); // 有公有参数设置界面，以参数名为ID
            } else {
                valueObj = threadSettingObj.optJSONObject(pid);
                if (valueObj == null) {
                    valueObj = threadSettingObj.optJSONObject(publicParamId);
                }
            }
        }
        if (valueObj == null) {
            // For a spreadsheet report generated without a page, the resource id from the request
            // is used as the page id for the stored settings.
            if ((pageResId == null) && generator.request.getAttribute("resType").equals("SPREADSHEET_REPORT"))//电子表格不传pageId的话，直接生成的仪表盘，传pageResId
            {
                pageResId = (String) generator.request.getAttribute("resid");
            }
            List<OfflineParam> settings = OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageResId, pid);
            // The output parameter map is taken from the request, or from the session when the
            // request has none.
            @SuppressWarnings("unchecked")
            Map<String, ArrayList<OutputParameter>> paramMap = (Map<String, ArrayList<OutputParameter>>) generator.request.getAttribute("BIZVIEW_OUTPUT_PARAMS");
            if (paramMap == null) {
                paramMap = (Map<String, ArrayList<OutputParameter>>) OfflineModule.getInstance().getStateModule().getSessionAttribute("BIZVIEW_OUTPUT_PARAMS");
            }
            // With an output parameter map and no direct match, the first output parameter whose
            // name equals pid's last part, ignoring case, and that has a data source gives a
            // rebuilt id: region from data source sales becomes PARAM.sales.region.
            if (paramMap != null && settings.size() == 0) {
                String[] arr = pid.split("\\.");
                //取最尾部的名字
                String paramName = arr.length > 0 ? arr[arr.length - 1] : "";
                String paramId = null;
                for (Map.Entry<String, ArrayList<OutputParameter>> paramList : paramMap.entrySet()) {
                    for (OutputParameter param : paramList.getValue()) {
                        if (param.getName().equalsIgnoreCase(paramName) && param.getDataSource() != null) {
                            String dataSourceName = param.getDataSource().getName();
                            paramId = "PARAM." + dataSourceName + "." + paramName;
                            break;
                        }
                    }
                    if (paramId != null) {
                        break;
                    }
                }
                if (settings.size() <= 0 && !StringUtil.isNullOrEmpty(paramId)) {
                    settings = OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageResId, paramId);
                }
            } else if (settings.size() == 0) {
                // Without an output parameter map, every setting of the page is scanned and those
                // whose parameter id ends in the same last part are added, so PARAM.a.region and
                // PARAM.b.region both match pid x.region.
                String subPid = pid.lastIndexOf(".") == -1 ? pid : pid.substring(pid.lastIndexOf(".") + 1);
                List<OfflineParam> tempList = OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageResId);
                for (OfflineParam p : tempList) {
                    String subId = p.getParamId();
                    subId = subId == null || subId.lastIndexOf(".") == -1 ? subId : subId.substring(subId.lastIndexOf(".") + 1);
                    if (StringUtil.equals(subId, subPid)) {
                        settings.add(p);
                    }

                }
            }
            if (settings.size() <= 0 && !StringUtil.isNullOrEmpty(publicParamId)) {
                settings = OfflineParamDAOFactory.getOfflineParamsDAO().getPageParamSetting(pageResId, publicParamId);
            }
            // When several settings match only the first is used, and its stored values string is
            // parsed as the setting JSON.
            if (settings.size() > 0) {
                OfflineParam setting = settings.get(0);
                valueObj = JSONObject.fromString(setting.getValues());
            }
        }
        return valueObj;
    }

    /**
     * Steps to the root at index, or once index equals the root count fires the callback, which so
     * runs once each time a path through the roots completes; with two roots offering 3 and 2
     * values and no related parameters it runs 3 × 2 = 6 times.
     */
    private void generateParamStandby(final IParameterPanel paramPanel, final int index, final boolean reset,
                                      final OfflineRmiCallback rmiCallback) throws ServletException, IOException {
        if (index == relatedOutputParameterEntryList.size()) {
            if (rmiCallback != null)
                rmiCallback.callback();
            return;
        }

        String paramId = relatedOutputParameterEntryList.get(index).getKey();
        generateParamStandbyInternal(paramPanel, index, paramId, reset, rmiCallback);
    }

    /**
     * @param index  负责循环项目.当前的整个RMI有多少种组织方式
     * @param reset  是否重设当前参数的默认值
     * @param paramId 当前处理的参数Id
     */
    private void generateParamStandbyInternal(final IParameterPanel paramPanel, final int index, String paramId,
                                              final boolean reset, final OfflineRmiCallback rmiCallback) throws ServletException, IOException {
        // Enumerates the candidates of paramId: each one is set on the panel, gets a recorded
        // setParamValue answer, makes the map for the resulting full state the recording target,
        // then the affected parameters are walked with reset and the walk continues with the next
        // root. The end check repeats generateParamStandby's because related parameters are
        // entered here directly.
        if (index == relatedOutputParameterEntryList.size()) {
            if (rmiCallback != null)
                rmiCallback.callback();
            return;
        }

        // Every recorded setParamValue call gets this same success answer, since no real call is
        // made.
        JSONObject setParamResult = new JSONObject();
        setParamResult.put("retCode", 0);
        setParamResult.put("result", true);
        String setParamResultStr = setParamResult.toString();
        IParameter parameter = paramPanel.getParameter(paramId);

        String paramValue = parameter.getValue();
        String paramDisplayValue = parameter.getDisplayValue();
        // For an output page parameter the pvalue pair is taken as its current value instead of
        // the plain value.
        if (parameter instanceof OutputPageParameter) {
            paramValue = ((OutputPageParameter) parameter).getPvalue();
            paramDisplayValue = ((OutputPageParameter) parameter).getPdisplayValue();
        }

        // Only roots still have an entry in relatedOutputParameterMap, so for any other parameter
        // related is null and no further parameters are walked from it.
        JSONArray related = relatedOutputParameterMap.get(paramId);
        JSONObject standbyDefaultRmiMap = generator.json_portletRmi;
        // An affected parameter's standby and default answers go into a sub-map keyed by the
        // current values of the parameters affecting it, e.g. {"A":"1"}, so each upstream choice
        // keeps its own answers.
        Set<String> relateSet = relateOutputParameterMap.get(paramId);
        if (relateSet != null) {
            Map<String, String> relateParamMap = new LinkedHashMap<String, String>();
            for (String relateId : relateSet) {
                relateParamMap.put(relateId, currentParamValues.get(relateId));
            }
            String key = JSONObject.fromBean(relateParamMap).toString();

            JSONObject paramMap = generator.json_portletRmi.optJSONObject(key);
            if (paramMap == null) {
                paramMap = new JSONObject();
                generator.json_portletRmi.put(key, paramMap);
            }

            standbyDefaultRmiMap = paramMap;
        }
        // 必须做一下重设操作,因为模拟的时候需要初始值是没有关联的值.
        if (reset) {
            String rmiKey = new RMIKey("ParameterPanelService", "getParamDefaultValue", paramPanel.getClientId(), paramId).toString();

            List<String> defaultValue = null;
            // At the first root with a value, that value is recorded as the default unless
            // SettingsParamsInfoDefaultValue in the generator's settings has an entry for paramId,
            // whose first two strings are used instead.
            if (!StringUtil.isNullOrEmpty(paramValue) && index == 0) {
                defaultValue = new ArrayList<String>();
                defaultValue.add(paramValue);
                defaultValue.add(paramDisplayValue);
                //加个判断从后台获取设置的参数的值
                if (generator.json_setting_paramsInfo.has("SettingsParamsInfoDefaultValue")) {
                    JSONObject settingsParamsInfoDefaultValue = generator.json_setting_paramsInfo.getJSONObject("SettingsParamsInfoDefaultValue");
                    if (settingsParamsInfoDefaultValue.has(paramId)) {
                        JSONArray values = settingsParamsInfoDefaultValue.getJSONArray(paramId);
                        defaultValue = new ArrayList<String>();
                        defaultValue.add(values.getString(0));
                        defaultValue.add(values.getString(1));
                    }
                }
                JSONObject json = new JSONObject();
                json.put("retCode", 0);
                json.put("result", JSONArray.fromObject(defaultValue));
                standbyDefaultRmiMap.put(rmiKey, json.toString());
            } else {
                // Otherwise a default already recorded for this state is reused, and only when
                // none exists is the panel asked and its answer recorded.
                String ret = standbyDefaultRmiMap.optString(rmiKey, null);
                if (ret == null) {
                    defaultValue = paramPanel.getParamDefaultValue(paramId);
                    JSONObject json = new JSONObject();
                    json.put("retCode", 0);
                    json.put("result", JSONArray.fromObject(defaultValue));
                    standbyDefaultRmiMap.put(rmiKey, json.toString());
                } else {
                    defaultValue = (List<String>) JSONArray.toList(JSONObject.fromString(ret).getJSONArray("result"), String.class);
                }
            }
            // The default is applied to the panel and to currentParamValues, and the map for that
            // full state becomes the recording target; after the affected parameters and the next
            // root are walked, execution carries on into the candidate enumeration below.
            paramPanel.setParameterValue(paramId, defaultValue.get(0), defaultValue.get(1));

            rmiKey = new RMIKey("ParameterPanelService", "setParamValue", paramPanel.getClientId(), paramId, defaultValue.get(0), defaultValue.get(1)).toString();
            generator.json_portletRmi.put(rmiKey, setParamResultStr);

            currentParamValues.put(paramId, defaultValue.get(0));

            String key = JSONObject.fromBean(currentParamValues).toString();

            JSONObject statusRmi = generator.json_portletRmi.optJSONObject(key);
            if (statusRmi == null) {
                statusRmi = new JSONObject();
                generator.json_portletRmi.put(key, statusRmi);
            }
            generator.json_offline_current_rmis = statusRmi;
            if (related != null) {
                for (int j = 0; j < related.length(); j++) {
                    generateParamStandbyInternal(paramPanel, index, related.getString(j), true, rmiCallback);
                }
            }
            generateParamStandby(paramPanel, index + 1, reset, rmiCallback);
        }

        // The standby answer belongs in standbyDefaultRmiMap, so the recording target is switched
        // for the call and restored right after.
        JSONObject current = generator.json_offline_current_rmis;

        generator.json_offline_current_rmis = standbyDefaultRmiMap;

        String ret = null;
        JSONArray result = new JSONArray();
        // If a synonym partner is pinned to a value by an enclosing loop, that single pair is the
        // only candidate, so both synonyms move together.
        if (synonymParameterValue.containsKey(paramId)) {
            result.put(synonymParameterValue.get(paramId));
        } else {
            ret = handleParamStandbyValue(paramPanel, paramId);
            JSONObject jso = JSONObject.fromString(ret);
            if (jso.has("result")) {
                result = jso.getJSONArray("result");
            }
        }

        generator.json_offline_current_rmis = current;

        // No candidates means this parameter adds no branch and the walk goes straight to the next
        // root; otherwise the current value is moved to the front and other pairs with that value
        // dropped, so current b with candidates a, b, c gives b, a, c.
        if (result.length() == 0) {
            generateParamStandby(paramPanel, index + 1, reset, rmiCallback);
        } else {
            if (!StringUtil.isNullOrEmpty(paramValue)) {
                JSONArray defaultValJSON = new JSONArray();
                defaultValJSON.put(paramValue);
                defaultValJSON.put(paramDisplayValue);

                JSONArray tempResult = new JSONArray();
                tempResult.put(defaultValJSON);

                for (int i = 0; i < result.length(); i++) {
                    JSONArray value = result.getJSONArray(i);
                    if (!value.getString(0).equals(paramValue)) {
                        tempResult.put(value);
                    }
                }
                result = tempResult;
            }
        }

        for (int i = 0; i < result.length(); i++) {
            JSONArray value = result.getJSONArray(i);

            paramPanel.setParameterValue(paramId, value.getString(0), value.getString(1));
            String rmiKey = new RMIKey("ParameterPanelService", "setParamValue", paramPanel.getClientId(), paramId, value.getString(0), value.getString(1)).toString();

            generator.json_portletRmi.put(rmiKey, setParamResultStr);

            // The partner synonym is pinned to this pair only while the branches below run and is
            // released after them.
            if (synonymParameterMap.containsKey(paramId)) {
                String synonymId = synonymParameterMap.get(paramId);
                synonymParameterValue.put(synonymId, value);

            }

            currentParamValues.put(paramId, value.getString(0));

            // The JSON of all current values names the state, and an existing map for an equal
            // state is reused so repeated states share one map.
            String key = JSONObject.fromBean(currentParamValues).toString();

            JSONObject statusRmi = generator.json_portletRmi.optJSONObject(key);
            if (statusRmi == null) {
                statusRmi = new JSONObject();
                generator.json_portletRmi.put(key, statusRmi);
            }
            // The previous recording target is saved and restored after the branches, so each
            // sibling value starts from the same target.
            current = generator.json_offline_current_rmis;

            generator.json_offline_current_rmis = statusRmi;
            if (related != null) {
                for (int j = 0; j < related.length(); j++) {
                    generateParamStandbyInternal(paramPanel, index, related.getString(j), true, rmiCallback);
                }
            }
            generateParamStandby(paramPanel, index + 1, reset, rmiCallback);
            generator.json_offline_current_rmis = current;

            if (synonymParameterMap.containsKey(paramId)) {
                String synonymId = synonymParameterMap.get(paramId);
                synonymParameterValue.remove(synonymId);
            }
        }
        // Putting back the value held on entry leaves the panel and currentParamValues as the
        // caller had them, which later values of an enclosing loop depend on.
        currentParamValues.put(paramId, paramValue);
        paramPanel.setParameterValue(paramId, paramValue, paramDisplayValue);
    }

    /**
     * Runs the module through the shared macro handler, then finds each use("name") in the script
     * and calls MacroService.findCommonModule once per distinct name so each answer is recorded;
     * use("common"); use("util"); use("common") gives calls for common and util.
     */
    protected void processMacroModule(String resId, IMacroModule module, OfflineHandlerStatus status)
            throws IOException, ServletException {
        if (offlineMacroHandler == null) {
            offlineMacroHandler = new OfflineMacroHandler(this);
        }
        offlineMacroHandler.process(module, status);
        List<String> commonMacroList = new ArrayList<String>();
        String script = module.getScript();

        int beginIndex = 0;
        int endIndex;
        while (script.indexOf("use(\"", beginIndex) != -1) {
            beginIndex = script.indexOf("use(\"", beginIndex);
            endIndex = script.indexOf("\")", beginIndex);
            String commonMacro = script.substring(beginIndex + "use(\"".length(), endIndex);
            if (!commonMacroList.contains(commonMacro)) {
                commonMacroList.add(commonMacro);
            }
            // Searching resumes at the closing quote, past the name just read.
            beginIndex = endIndex;
        }
        if (commonMacroList.size() > 0) {
            for (String name : commonMacroList) {
                rmi("MacroService", "findCommonModule", new Object[]{resId, name, ModuleType.ClientSide});
            }
        }
    }

    /**
     * Keys the result by parameter name, not id; a null panel gives an empty map, and when two
     * parameters share a name the later one in iteration replaces the earlier.
     */
    public Map<String, ParameterBean> getCurrentParameterValues(IParameterPanel parameterPanel) {
        Map<String, ParameterBean> map = new HashMap<String, ParameterBean>();
        if (parameterPanel == null) {
            return map;
        }

        Map<String, IParameter> paramMap = parameterPanel.getParams();
        for (IParameter param : paramMap.values()) {
            ParameterBean bean = new ParameterBean();
            bean.setValue(param.getValue());
            bean.setDisplayValue(param.getDisplayValue());
            map.put(param.getName(), bean);
        }

        return map;
    }

    /**
     * Sends the jump values to CompositeService.setParamValues as [clientId, [{id, value,
     * displayValue, clientId}, ...]], matching each to the first panel parameter with the same
     * name and leaving out values with no match. jumpParamValues must be set beforehand, as this
     * class never assigns it.
     */
    protected void setJumParameterPanel(IParameterPanel parameterPanel) throws ServletException, IOException {
        JSONArray params = new JSONArray();
        params.put(parameterPanel.getClientId());

        JSONArray pList = new JSONArray();
        params.put(pList);

        for (Map.Entry<String, ParameterBean> entry : this.jumpParamValues.entrySet()) {
            JSONObject p = new JSONObject();
            boolean found = false;
            for (IParameter ip : parameterPanel.getParams().values()) {
                if (ip.getName().equals(entry.getKey())) {
                    p.put("id", ip.getId());
                    found = true;
                    break;
                }
            }

            if (found) {
                p.put("value", entry.getValue().getValue());
                p.put("displayValue", entry.getValue().getDisplayValue());
                p.put("clientId", parameterPanel.getClientId());
                pList.put(p);
            }
        }

        rmi("CompositeService", "setParamValues", params);
    }

    /**
     * 资源处理接口,用于控制对单一资源的离线处理动作
     */
    public interface ResourceOfflineHandler {
        /**
         * Handles one catalog resource for the given offline file type, writing its output to
         * outputStream; what the boolean result signals is up to each implementation.
         */
        public boolean process(ICatalogElement resource, OfflineFileType fileType, OutputStream outputStream)
                throws IOException, ServletException;
    }

}
