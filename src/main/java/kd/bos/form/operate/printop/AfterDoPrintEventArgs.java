/*
 * Event passed to print plug-ins once print output exists, with the triggering view as its source
 * and an EventOption carrying the operate key, print task id and print parameters. A listener can
 * clear doNext to stop what follows.
 */
package kd.bos.form.operate.printop;

import java.util.EventObject;
import java.util.Map;

/**
 * 打印后事件参数，源为触发打印的视图
 */
public class AfterDoPrintEventArgs extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient because EventOption does not implement Serializable, so serializing the event
	 * leaves it out.
	 */
	private final transient EventOption eventOption;
	/**
	 * Starts true, so processing continues unless a listener sets it to false.
	 */
	private boolean doNext = true;

	public AfterDoPrintEventArgs(Object view, EventOption eventOption) {
		super(view);
		this.eventOption = eventOption;
	}

	public EventOption getEventOption() {
		return eventOption;
	}

	public boolean isDoNext() {
		return doNext;
	}

	public void setDoNext(boolean doNext) {
		this.doNext = doNext;
	}

	public static class EventOption {
		private String operateKey;
		private String taskId;
		private Map<String, Object> printParam;

		public String getOperateKey() {
			return operateKey;
		}

		public void setOperateKey(String operateKey) {
			this.operateKey = operateKey;
		}

		public String getTaskId() {
			return taskId;
		}

		public void setTaskId(String taskId) {
			this.taskId = taskId;
		}

		public Map<String, Object> getPrintParam() {
			return printParam;
		}

		public void setPrintParam(Map<String, Object> printParam) {
			this.printParam = printParam;
		}
	}
}
