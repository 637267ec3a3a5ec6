/**
 * Runs script steps as a tree of pooled tasks: a fixed stack holds 32 nodes. Each update moves a
 * task through status 0 (start), 1 (running), 2 (waiting) and 3 (done), and the actionType picks
 * which GameCanvas handler runs when the task starts and which one polls while it waits. update
 * then recurses into every child and reports done only when this task and all of its children have
 * reached status 3. The static finished flag is cleared both by obtain and by any update that is
 * not done.
 */
public final class TaskNode implements Layout {
	int kind;
	/**
	 * addChild writes into this fixed array, so a task holds at most eight children.
	 */
	TaskNode[] children = new TaskNode[8];
	int childCount;

	int[] data;

	int initCond;
	int actionType;
	int offsetX;

	int offsetY;
	int offsetZ;

	int subState;
	int tick;

	// 0 初始 1 执行 2 等待 3 完成
	int status;

	int[] params = new int[8];
	int paramCount;
	int repeat;

	static int poolTop = 0;
	private static TaskNode[] pool = null;

	// 初始化池
	static void initPool() {
		if (pool == null) {
			pool = new TaskNode[32];
			poolTop = 32 - 1;
			for (int i = 0; i < 32; i++) {
				pool[i] = new TaskNode();
			}
		}
	}

	/**
	 * obtain does not clear the task's fields, so start sets the action and counters before the
	 * task is used. obtain also clears the shared finished flag.
	 */
	static TaskNode obtain() {
		TaskNode node = pool[poolTop];
		poolTop--;

		finished = false;
		return node;
	}

	/**
	 * Children are returned to the pool recursively before this node itself is pushed back.
	 */
	final void recycle() {
		for (int i = 0; i < childCount; i++) {
			children[i].recycle();
			children[i] = null;
		}

		clearData();

		// 回收入池
		poolTop++;
		pool[poolTop] = this;
	}

	/**
	 * A task with no children counts as all done.
	 */
	final boolean allChildrenDone() {
		boolean allDone = true;
		for (int i = 0; i < childCount; ++i) {
			if (children[i].status != 3) {
				allDone = false;
				break;
			}
		}

		return allDone;
	}

	final void addChild(TaskNode child) {
		children[childCount] = child;
		childCount++;
	}

	// 遍历并执行
	final boolean update() {
		// done begins as false, so only status 3 can make it true. Example: a task at status 3
		// with one child at status 1 returns false.
		boolean done = false;

		switch (status) {
		case 0:
			updateStart();
			break;

		case 1:
			updateRunning();
			break;

		case 2:
			updateWaiting();
			break;

		case 3:
			done = true;
			break;
		}

		// The &= operator does not short-circuit, so every child's update runs on each call even
		// once done is false.
		for (int i = 0; i < childCount; i++) {
			done &= children[i].update();
		}

		// 任务未结束
		if (!done)
			finished = false;

		return done;
	}

	/**
	 * Only initCond 0 moves the task to running. Any other value leaves it at status 0 here.
	 */
	private void updateStart() {
		switch (initCond) {
		case 0:
			status = 1;
			break;
		default:
			break;
		}
	}

	private void updateRunning() {
		// 任务开始执行
		status = 2;

		// status becomes 2 before the handler is dispatched, so each start handler runs once per
		// pass. Action types 1 and 14 both start the children.
		switch (actionType) {
		case 0:
			GameCanvas.dropFallen(this);
			break;
		case 1:
			GameCanvas.startChildren(this);
			break;
		case 2:
			GameCanvas.expandScriptSteps(this);
			break;
		case 3:
			GameCanvas.runToTarget(this);
			break;
		case 4:
			GameCanvas.poses();
			break;
		case 5:
			GameCanvas.walkBack(this);
			break;
		case 6:
			GameCanvas.showNumbers(this);
			break;
		case 7:
			GameCanvas.strike(this);
			break;
		case 8:
			GameCanvas.payCost(this);
			break;
		case 9:
			GameCanvas.handleHeal(this);
			break;
		case 10:
			GameCanvas.dealDamage(this);
			break;
		case 11:
			GameCanvas.prepareSpawn(this);
			break;
		case 12:
			GameCanvas.resetPhase();
			break;
		case 13:
			GameCanvas.showTicker(this);
			break;
		case 14:
			GameCanvas.startChildren(this);
			break;
		case 15:
			GameCanvas.setFocus(this);
			break;
		case 16:
			GameCanvas.applyTimedEffect(this);
			break;
		}
	}

	private void updateWaiting() {
		switch (actionType) {
		case 0:
			status = 3;
			break;
		case 1:
			// Action type 1 runs in two phases. It waits until all children are done, then
			// restarts children[1] and waits again, so it needs at least two children.
			switch (subState) {
			case 0:
				// 等待所有子任务完成
				if (allChildrenDone()) {
					children[1].reset();
					subState = 1;
				}
				break;
			case 1:
				if (allChildrenDone()) {
					status = 3;
				}
				break;
			}
			break;
		case 2:
			GameCanvas.runInOrder(this);
			break;
		case 3:
			GameCanvas.waitArrival(this);
			break;
		case 4:
			GameCanvas.waitStill(this);
			break;
		case 5:
			GameCanvas.waitActor(this);
			break;
		case 6:
			GameCanvas.waitNumbers(this);
			break;
		case 7:
			GameCanvas.waitThenPose(this);
			break;
		case 8:
			status = 3;
			break;
		case 9:
			GameCanvas.waitDone(this);
			break;
		case 10:
			GameCanvas.waitStill(this);
			break;
		case 11:
			GameCanvas.waitSummon(this);
			break;
		case 12:
			GameCanvas.waitDone(this);
			break;
		case 13:
			GameCanvas.waitTicker(this);
			break;
		case 14:
			GameCanvas.waitChildren(this);
			break;
		case 15:
			GameCanvas.waitDone(this);
			break;
		case 16:
			GameCanvas.waitDone(this);
			break;
		}
		// tick counts the updates spent waiting. start and reset set it back to zero.
		++tick;
	}

	final void setOffsets(int offX, int offY, int offZ, int firstParam,
			int count) {
		offsetX = offX;
		offsetY = offY;
		offsetZ = offZ;
		params[0] = firstParam;
		paramCount = count;
	}

	/**
	 * Sets the status and counters back to the initial state. Children, params and data are left
	 * unchanged.
	 */
	final void start(int actionType, int initCond) {
		this.actionType = actionType;
		this.initCond = initCond;
		status = 0;
		repeat = 0;
		tick = 0;
		subState = 0;
	}

	final void allocData() {
		data = new int[71];
	}

	private void clearData() {
		childCount = 0;
		paramCount = 0;
		data = null;
	}

	/**
	 * Follows the first child at each level down to the first leaf. A task with no children
	 * returns itself.
	 */
	final TaskNode findRoot() {
		TaskNode node = this;

		if (childCount <= 0)
			return node;

		node = children[0];
		while (node.childCount > 0) {
			node = node.children[0];
		}
		return node;
	}

	/**
	 * Puts the task back into running, so its start handler is dispatched again on the next
	 * update.
	 */
	final void reset() {
		status = 1;
		tick = 0;
	}

	static boolean finished;
	static int globalCounter;

	/**
	 * Holds at most eight values, which is the capacity of params.
	 */
	final void addParam(int value) {
		params[paramCount] = value;
		paramCount++;
	}

	private TaskNode() {
		childCount = 0;
		repeat = 0;
	}
}
