/*
 * Plain bean for one published offline pack. It links a target, which is a user or a group given
 * by its type, to the stored file and to the schedule task that produced it, and stamps it with a
 * creation time.
 */
package quararix.offline.repository;

import java.util.Date;

/**
 * An offline pack published to a user or group by a schedule task (table t_offline_publishpack).
 */
public class PublishPack {
	private String id;
	private String targetid;
	private String targettype;
	private String fileid;
	private String taskid;
	/**
	 * PublishPackTest compares packs by this time when it expects the newest pack of a user or of
	 * the user's department to be picked.
	 */
	private Date creattime;

	public PublishPack() {
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTargetid() {
		return targetid;
	}

	public void setTargetid(String targetid) {
		this.targetid = targetid;
	}

	public String getTargettype() {
		return targettype;
	}

	public void setTargettype(String targettype) {
		this.targettype = targettype;
	}

	public String getFileid() {
		return fileid;
	}

	public void setFileid(String fileid) {
		this.fileid = fileid;
	}

	public String getTaskid() {
		return taskid;
	}

	public void setTaskid(String taskid) {
		this.taskid = taskid;
	}

	public Date getCreattime() {
		return creattime;
	}

	public void setCreattime(Date creattime) {
		this.creattime = creattime;
	}
}
