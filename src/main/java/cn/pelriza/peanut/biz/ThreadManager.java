/*
 * Keeps one process-wide list of WebThread objects that can be added, removed, or all interrupted
 * and cleared at once. getInstance creates the single manager lazily, locking on the class only
 * while it is still null.
 */
package cn.pelriza.peanut.biz;

import java.util.Vector;

/**
 * <p>
 * 全員のthreadをマネージング
 * </p>
 * 
 * 
 */
public class ThreadManager {

	private static ThreadManager manager = null;

	/**
	 * A Vector, so each add and remove is synchronized; the methods below also lock on the
	 * manager.
	 */
	Vector<WebThread> threadList = new Vector<WebThread>();

	/**
	 * コンストラクター
	 */
	private ThreadManager() {
	}

	/**
	 * ThreadManagerの唯一のinstanceを取得
	 * 
	 * @return ThreadManagerの単品体
	 */
	public static ThreadManager getInstance() {
		if (ThreadManager.manager == null) {
			synchronized (ThreadManager.class) {
				if (ThreadManager.manager == null) {
					ThreadManager.manager = new ThreadManager();
				}
			}
		}
		return ThreadManager.manager;
	}

	/**
	 * threadをリストに加える
	 * 
	 * @param thread
	 *            待っているthread
	 */
	public synchronized void addThread(WebThread thread) {
		threadList.add(thread);
	}

	/**
	 * threadをリストから削除
	 * 
	 * @param thread
	 *            待っているthread
	 */
	public synchronized void removeThread(WebThread thread) {
		threadList.remove(thread);
	}

	/**
	 * 全threadを削除
	 */
	public synchronized void removeAllThread() {
		// Only threads still alive are interrupted. Interrupting only asks a thread to stop, so a
		// thread may keep running after it leaves the list.
		for (Thread thread : threadList) {
			if (thread.isAlive()) {
				// thread死亡させる
				thread.interrupt();
			}
		}
		threadList.clear();
	}

}
