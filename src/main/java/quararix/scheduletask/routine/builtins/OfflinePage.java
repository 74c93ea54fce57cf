/*
 * Exports catalog pages as offline packages for a scheduled task. Each page ID is downloaded
 * through the connector as a ZIP into a per-run folder under BASEDIR. In FILE mode each page is
 * unzipped into its own subfolder; in any other mode the page ZIPs, version.txt and nodes.json are
 * merged into OfflinePages.zip. In RESTREE mode that archive is then stored as a file resource. It
 * is saved as private, with publish packs per target, or as public, under a system/OfflinePages
 * catalog node. The public path relies on checkAndMakeResNode filling resNode before
 * setPackToPublic reads it.
 */
package quararix.scheduletask.routine.builtins;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.zip.ZipOutputStream;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.offline.repository.PublishPack;
import quararix.offline.repository.PublishPackDAOFactory;
import quararix.repository.HibernateUtil;
import quararix.repository.StringClobType;
import quararix.scheduletask.ScheduleTaskErrorCode;
import quararix.scheduletask.routine.IRoutine;
import quararix.sdk.ClientConnector;
import quararix.sdk.service.catalog.CatalogService;
import quararix.usermanager.Group;
import quararix.usermanager.GroupDAO;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ZipUtil;

/**
 * <p>Title: Quararix</p>
 * <p>Description: 离线页面导出</p>
 */
public class OfflinePage implements IRoutine {
	
    /**
     * Supplies everything one run needs. The send type is compared case-insensitively with "FILE"
     * and "RESTREE", and the send setting is parsed as JSON.
     */
    public interface Input {
        ClientConnector getConnector();

        Map getContext();

        String[] getPageIDs();// 本次要执行的页面id列表

        String getSendType();

        String getTaskName();

        String getOfflineParamSetting();

        String getSendSetting();
        
        String getTaskId();
    }

    /**
     * getFile names OfflinePages.zip, which is only written when the send type is not FILE. In
     * FILE mode the results exist only inside getFolder.
     */
    public interface Output {
        File getFile();
        File getFolder();
    }

    /**
     * Relative path, so it resolves against the JVM's working directory.
     */
    private static final String BASEDIR = "./offlinepage_tmp";
    
    /**
     * Written by checkAndMakeResNode and read right after by setPackToPublic.
     */
    private ICatalogElement resNode = null;

	public Output execute(Input input) {
        final Log tasklog = LogFactory.getLog(OfflinePage.class);

        // The name combines task name, task id and a timestamp, so each run gets its own folder.
        final File outputDir = makeTempDir(input.getTaskName(), input.getTaskId());
        final String sendType = input.getSendType();
        Map context = input.getContext();

        final File outputFile = new File(outputDir, "OfflinePages.zip");

        final ClientConnector connector = input.getConnector();
        // Files to merge into OfflinePages.zip. In FILE mode only version.txt and nodes.json are
        // ever added.
        List<File> allZip = new ArrayList<File>();

        try {
            CatalogService catalogService = new CatalogService(connector);
            
            String[] ids = input.getPageIDs();
            JSONArray nodes = new JSONArray();
            // 循环，给每个页面都创建一个zip包
            for (int i = 0; i < ids.length; i++) {
                final String pageId = ids[i];
                // Canonical-path check against outputDir. For example, with outputDir /a/t the ID
                // "../b" resolves to /a/b, which lacks the /a/t/ prefix. Such IDs, and null IDs,
                // are logged and skipped.
                if (pageId == null || !isInside(outputDir, new File(outputDir, pageId))) {
                    tasklog.error(StringUtil.getLanguageValue("Offlinepagefailure") + ":" + pageId);
                    continue;
                }
                // 保存到"文件系统"时，需要判断文件夹中是否已存在之前生成的同样名字的离线页面包
                // 如果存在，就先删除
                if (StringUtil.equals((String) context.get("sendType"), "FILE")) {
                    String sendSetting = (String) context.get("sendSetting");
                    JSONObject settingObj = JSONObject.fromString(sendSetting);
                    // The setting's "path" is joined to pageId by plain string concatenation, with
                    // no separator inserted.
                    File file = new File(settingObj.getString("path") + pageId);
                    if (file.exists()) {
                        deleteFile(file);
                    }
                }
                try {
                	// Metadata goes into nodes.json only when the element is found. The download
                	// below still runs when elem is null.
                	ICatalogElement elem = catalogService.getCatalogElementById(pageId);
                	if(elem != null){
                		JSONObject nodeobj = new JSONObject();
                		nodeobj.put("id", elem.getId());
                		nodeobj.put("name", elem.getName());
                		nodeobj.put("alias", elem.getAlias());
                		nodeobj.put("type", elem.getType());
                		nodeobj.put("img", elem.getCustomImage());
                		nodes.put(nodeobj);
                	}
                	// 得到要写入到zip文件的离线页面包
                    final File outputPage = new File(outputDir, pageId + ".zip");
                    FileOutputStream fos = new FileOutputStream(outputPage);
                    try {
                        // JavaScript is bundled only for FILE output, where each page is unpacked
                        // as a standalone folder.
                        String includejsStr = "false";
                        if (sendType.equalsIgnoreCase("FILE")) {
                            includejsStr = "true";
                        }
                        // The parameter setting is URL-encoded as UTF-8 because it travels inside
                        // the query string.
                        String paramStr = URLEncoder.encode(input.getOfflineParamSetting(), "UTF-8");
                        connector.download("/vision/downloadOffline", "pageId=" + pageId + "&type=ZIP&debug=NO&includejs="
                                + includejsStr + "&offlineParams=" + paramStr, fos);
                    } finally {
                        // Closing before unzip or merge makes sure the whole download is on disk
                        // first.
                        fos.close();
                    }
                    // FILE output is extracted to outputDir/pageId/ and its ZIP is removed. Other
                    // modes keep the ZIP for the merge below.
                    if (sendType.equalsIgnoreCase("FILE")) {
                        ZipUtil.unzipFile(outputPage, outputDir.getAbsolutePath() + File.separator + pageId
                                + File.separator);
                        outputPage.delete();
                    }
                    else {
                        allZip.add(outputPage);
                    }
                } catch (Exception e) {
                    // A failure on one page is logged and the loop goes on, so the remaining pages
                    // are still exported.
                    tasklog.error(StringUtil.getLanguageValue("Offlinepagefailure") + ":" + pageId, e);
                }

            }
            
            File versionTxt = new File(outputDir, "version.txt");
            FileOutputStream fos = new FileOutputStream(versionTxt);
            try {
                // Fetched with an empty query string, and shipped alongside the pages.
                connector.download("/vision/version.txt", "", fos); // 版本 
            } finally {
                fos.close();
            }
            allZip.add(versionTxt);
            
            File nodesJson = new File(outputDir, "nodes.json");
            fos = new FileOutputStream(nodesJson);
            try {
                // Written as a UTF-8 JSON array of {id, name, alias, type, img}, in the order the
                // pages were found.
                fos.write(nodes.toString().getBytes("utf-8"));
                fos.flush();
            } finally {
                fos.close();
            }
            // In FILE mode the merge below is skipped, so version.txt and nodes.json stay as loose
            // files in outputDir.
            allZip.add(nodesJson);
            // 如果是发送到文件系统，则文件已经保存好了，就不需要再执行下面的操作了
            if (!sendType.equalsIgnoreCase("FILE")) {
                //合并到zip里
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(outputFile.getAbsolutePath()));
                try {
                    for (File outputPage : allZip) {
                        // Each file is added at the archive root (empty prefix), then deleted from
                        // the folder.
                        ZipUtil.zipFile(outputPage, out, "");
                        outputPage.delete();
                    }
                } finally {
                    out.close();
                }
                // The merged archive is removed when the JVM exits, not when this method returns.
                outputFile.deleteOnExit();
                
                // 保存到文件资源
                try {
                	if (sendType.equalsIgnoreCase("RESTREE")){
                		String sendSetting = input.getSendSetting();
                		// 判断是私有还是公有
                		if (!StringUtil.isNullOrEmpty(sendSetting) && sendSetting.startsWith("[")){
                			setPackToPrivate(outputFile, input);
                		}
                		else{
                			setPackToPublic(outputFile, catalogService);
                		}
                	}
                } catch (Exception e) {
                    tasklog.error(StringUtil.getLanguageValue("Savetoresourcetreefailed"), e);
                    // Rethrown so the outer handler rolls back and wraps it like any other
                    // failure.
                    throw e;
                }
            }
        } catch (Exception e) {
            // Any Hibernate work from this run is rolled back. The cause is wrapped with
            // OFFLINE_ERROR.
            HibernateUtil.rollbackSession();
            throw new QuararixException(ScheduleTaskErrorCode.OFFLINE_ERROR, e);
        } finally {
        	// The connector and session are closed on success and on failure alike. The connector
        	// is not usable after execute.
        	connector.close();
            HibernateUtil.closeSession();
        }

        return new Output() {
            @Override
			public File getFile() {
                return outputFile;
            }
            @Override
			public File getFolder() {
            	return outputDir;
            }
        };
    }

    /**
     * Stores the archive as a new file resource and links it to each target in the send-setting
     * array through PublishPack rows.
     */
    private void setPackToPrivate(File outputFile, OfflinePage.Input input) throws Exception {
        JSONArray settingArray = JSONArray.fromString(input.getSendSetting());
        
        // 删除已存在的
        String taskId = input.getTaskId();
        // Every earlier pack of this task, and the file resource it points to, is deleted first. A
        // rerun therefore leaves only the newest archive published.
        List<PublishPack> oldpacks = PublishPackDAOFactory.getPublishPackDAO().getPackByTask(taskId);
        for (PublishPack pack : oldpacks) {
        	String fileid = pack.getFileid();
        	FreeQueryDAOFactory.getFilesResourceDAO().deleteById(fileid);
            PublishPackDAOFactory.getPublishPackDAO().delete(pack);
        }

        // 创建一个文件资源
        String fileid = UUIDGenerator.generate();
        String filename = "OfflinePages_" + input.getTaskName(); 
        PreparedStatement pStat = null;
        StringClobType sct = new StringClobType();
        FileInputStream content = null;
        try {
            // Raw JDBC on the current Hibernate session's connection. StringClobType.nullSafeSet
            // streams the ZIP into c_content, parameter 5.
            pStat = HibernateUtil.currentSession().connection()
                    .prepareStatement("insert into t_fileresource(c_id, c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname) values (?,?,?,?,?,?,?,?)");
            pStat.setString(1, fileid);
            pStat.setString(2, filename);
            pStat.setString(3, filename);
            pStat.setString(4, "zip");
            content = new FileInputStream(outputFile);
            sct.nullSafeSet(pStat, content, 5);
            // The description is the task name followed by a localized suffix.
            pStat.setString(6, input.getTaskName() + StringUtil.getLanguageValue("Planningtaskgeneration"));
            pStat.setString(7, "{}");
            pStat.setString(8, filename + ".zip");

            pStat.executeUpdate();
            pStat.close();
        } catch (Exception e) {
            throw e;
        } finally {
            if (pStat != null) {
                try {
                    pStat.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (content != null) {
                content.close();
            }
        }
        
        // Each target object must carry "id" and "type". Each target gets its own pack pointing at
        // the same fileid.
        for (int i = 0; i < settingArray.length(); i++) {
            JSONObject target = settingArray.getJSONObject(i);
            String id = target.getString("id");
            String type = target.getString("type");
            
            PublishPack pack = new PublishPack();
    		pack.setId(UUIDGenerator.generate());
            pack.setFileid(fileid);
            pack.setTargetid(id);
            pack.setTargettype(type);
            pack.setTaskid(taskId);
            pack.setCreattime(new Date());
            PublishPackDAOFactory.getPublishPackDAO().save(pack);
            
            // 如果权限勾选了“下属用户组”，这里也保存
            if (StringUtil.equals(type, "GROUP")) {
            	JSONArray cols = target.getJSONArray("cols");
            	// For a GROUP target whose first "cols" entry has checkbox true, a pack is also
            	// saved for each group returned by getSubGroups. For example, group G with
            	// subgroups S1 and S2 yields three packs. The loop does not descend further.
            	if (cols.length() > 0 && cols.getJSONObject(0).getBoolean("checkbox")) {
            		Group g = (Group) GroupDAO.getInstance().load(id);
            		for (Group sub : g.getSubGroups()) {
            			pack = new PublishPack();
                		pack.setId(UUIDGenerator.generate());
                        pack.setFileid(fileid);
                        pack.setTargetid(sub.getId());
                        pack.setTargettype(type);
                        pack.setTaskid(taskId);
                        pack.setCreattime(new Date());
                        PublishPackDAOFactory.getPublishPackDAO().save(pack);
            		}
            	}
            }
        }
    }

    /**
     * If the OfflinePages node already existed, this updates its content and resets its icon. A
     * freshly created node instead gets a new row built from the node's id, name, alias and desc.
     */
    private void setPackToPublic(File outputFile, CatalogService catalogService) throws Exception {
        PreparedStatement pStat = null;
        StringClobType sct = new StringClobType();
        FileInputStream content = null;
        try {
            // 检查并创建离线页面生成节点
            if(checkAndMakeResNode(catalogService)){
            	pStat = HibernateUtil.currentSession().connection()
                        .prepareStatement("update t_fileresource set c_content=? where c_id = ?");
                content = new FileInputStream(outputFile);
                sct.nullSafeSet(pStat, content, 1);
                pStat.setString(2, resNode.getId());
                pStat.executeUpdate();
                
                // 修改图标
        		catalogService.updateCatalogElementImage(resNode.getId(), "ZIP.gif");
            }
            else{
            	pStat = HibernateUtil.currentSession().connection()
                        .prepareStatement("insert into t_fileresource(c_id, c_name, c_alias, c_type, c_content, c_desc, c_setting, c_orgname) values (?,?,?,?,?,?,?,?)");
                pStat.setString(1, resNode.getId());
                pStat.setString(2, resNode.getName());
                pStat.setString(3, resNode.getAlias());
                pStat.setString(4, "zip");
                content = new FileInputStream(outputFile);
                sct.nullSafeSet(pStat, content, 5);
                pStat.setString(6, resNode.getDesc());
                pStat.setString(7, "{}");
                pStat.setString(8, "OfflinePages.zip");

                pStat.executeUpdate();
                pStat.close();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (pStat != null) {
                try {
                    pStat.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            if (content != null) {
                content.close();
            }
        }
    }
    
    /**
     * Looks for a child named "system" under DEFAULT_TREENODE, then for "OfflinePages" beneath it.
     * It returns true when that node already existed and false after creating it. resNode is set
     * in both cases.
     */
    private boolean checkAndMakeResNode(CatalogService catalogService){
    	ICatalogElement systemNode = null;
    	List<? extends ICatalogElement> rootChilds = catalogService.getChildElements("DEFAULT_TREENODE");
    	for(ICatalogElement childElem : rootChilds){
    		if(childElem.getName().equals("system")){
    			systemNode = childElem;
    			break;
    		}
    	}
    	List<? extends ICatalogElement> childs = catalogService.getChildElements(systemNode.getId());
    	for(ICatalogElement childElem : childs){
    		if(childElem.getName().equals("OfflinePages")){
    			resNode = childElem;
    			return true;
    		}
    	}
    	//不存在，则新建一个节点
        ICatalogElement node = catalogService.createCatalogElement(systemNode.getId(),
                UUIDGenerator.generate(), "OfflinePages", "OfflinePages", StringUtil.getLanguageValue("Planningtaskpageofflinenode"),
                100, CatalogElementType.FILE_RESOURCE.name());
        
        // 修改图标
        catalogService.updateCatalogElementImage(node.getId(), "ZIP.gif");
        
        resNode = node;
        
        return false;
    }

    private File makeTempDir(String taskName, String taskId) {
        // For taskName "daily" and taskId "42", this gives the localized "Task" value, then
        // "_daily_42", then a "_yyyyMMdd_HHmmss" stamp.
        String folderName = StringUtil.getLanguageValue("Task") + "_" + taskName + "_" + taskId + new SimpleDateFormat("_yyyyMMdd_HHmmss").format(new Date());
        String folderPath = BASEDIR + "/" + folderName;
        File dir = new File(folderPath);
        // Rejects task names whose path would resolve outside BASEDIR, such as names containing
        // "..".
        if (!isInside(new File(BASEDIR), dir)) {
            throw new IllegalArgumentException(taskName);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Canonical paths resolve ".." and symlinks. Appending the separator means a sibling such as
     * /x/base2 is not counted as inside /x/base. The base itself also returns false, and any
     * IOException gives false.
     */
    private static boolean isInside(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            return file.getCanonicalPath().startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Recursive delete: a directory's children go first, then the directory itself. A path that
     * doesn't exist is left untouched.
     */
    private static void deleteFile(File file) {
        if (file.isFile()) {
            file.delete();
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();
        }
    }
}
