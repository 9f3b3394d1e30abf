package com.github.dormevel.common;

/**
 * What a guest answers for a dish: its status, a message, and how many lines it cut into the queue.
 */
public class Feedback {

	public enum EStatus {
		YAMI, // done
		YAKI, // error
		FAIL, // failed
		STALE_ELEMENT // stale web element
	}

	private final EStatus status;
	private final String message;
	private int cutInCount = 0;
	private String oneStack = "";

	public Feedback(EStatus status, String message) {
		this.status = status;
		this.message = message;
	}

	public static Feedback yami() {
		return yami("");
	}

	public static Feedback yami(String message) {
		return new Feedback(EStatus.YAMI, message);
	}

	public static Feedback yaki() {
		return yaki("");
	}

	public static Feedback yaki(String message) {
		return new Feedback(EStatus.YAKI, message);
	}

	public EStatus getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public int getCutInCount() {
		return cutInCount;
	}

	public void setCutInCount(int cutInCount) {
		this.cutInCount = cutInCount;
	}

	public String getOneStack() {
		return oneStack;
	}

	public void setOneStack(String oneStack) {
		this.oneStack = oneStack;
	}
}
