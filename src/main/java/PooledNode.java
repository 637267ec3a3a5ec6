/**
 * Keeps a fixed stack of 1280 doubly linked nodes that are reused instead of allocated. obtain
 * pops a node and recycle pushes it back. A list is reached through a head node, and addEntry
 * keeps keys ascending after the head: it merges a value into the node whose key matches, or
 * splices in a new node after the nearest lower key. Merging uses GameCanvas.applyOp, and a node
 * whose value falls to zero or below is unlinked and returned to the pool.
 */
public final class PooledNode implements Layout {
	PooledNode prev;
	PooledNode next;
	byte kind;
	int key;
	int value;
	int extraA;
	int extraB;
	short flag;

	private void reset() {
		prev = null;
		next = null;
		kind = 0;
		key = 0;
		value = 0;
		extraA = 0;
	}

	private PooledNode() {
		reset();
	}

	static PooledNode[] pool = null;
	static int poolTop = 0;

	/**
	 * poolTop indexes the top free node, which is 1279 right after setup. Calls after the first
	 * leave the pool untouched.
	 */
	static void initPool() {
		if (pool == null) {
			pool = new PooledNode[1280];
			poolTop = 1280 - 1;
			for (int i = 0; i < 1280; i++) {
				pool[i] = new PooledNode();
			}
		}
	}

	/**
	 * initPool must have run before this.
	 */
	static PooledNode obtain() {
		PooledNode node = pool[poolTop];
		poolTop--;
		node.reset();
		return node;
	}

	/**
	 * The node is not unlinked here, so callers unlink it first, as addEntry does.
	 */
	final void recycle() {
		poolTop++;
		pool[poolTop] = this;
	}

	/**
	 * Only the nodes after this one are returned to the pool, not this node.
	 */
	final void recycleChain() {
		for (PooledNode cur = next; cur != null;) {
			PooledNode next = cur.next;
			cur.recycle();
			cur = next;
		}
	}

	final int count() {
		int count = 0;
		for (PooledNode node = this; null != node; node = node.next)
			count++;
		return count;
	}

	/**
	 * Index 0 gives this node and a negative index gives null.
	 */
	final PooledNode nodeAt(int index) {
		PooledNode node = null;
		if (index < 0)
			return null;
		node = this;
		for (int step = 0; step < index; step++) {
			node = node.next;
		}
		return node;
	}

	final PooledNode last() {
		PooledNode node = this;
		for (; null != node.next;) {
			node = node.next;
		}
		return node;
	}

	/**
	 * Example: for a list 0 → 3 → 7 and key 5, the walk passes 3 because 3 < 5, then stops because
	 * 7 ≥ 5 and returns the node with key 3. Inserting after that node keeps the keys in order.
	 */
	final PooledNode findInsertPoint(int key) {
		PooledNode node = this;
		for (; (null != node);) {
			// node 是末尾
			if (null == (node.next))
				return node;

			// 还没到达插入点 前移
			if (node.next.key < key) {
				node = node.next;
			}

			// 已经到达插入点
			else if (node.next.key >= key) {
				return node;
			}
		}
		return node;
	}

	final PooledNode findEntry(int key) {
		PooledNode cur = next;
		while (null != cur) {
			if (cur.key == key)
				return cur;
			cur = cur.next;
		}
		return null;
	}

	/**
	 * Returns the last node whose key is at most key. For the list 0 → 3 → 7 and key 5, it returns
	 * the node with key 3.
	 */
	private PooledNode findFloor(int key) {
		PooledNode node = null;

		if (this.key == key)
			return this;
		else if (this.key > key)
			return null;

		node = this;
		for (; null != node.next;) {
			if (node.next.key > key)
				break;
			node = node.next;
		}
		return node;
	}

	/*
	 * 在当前节点之后插入 node
	 */
	final void insertAfter(PooledNode node) {
		// 后驱节点
		if (null != next) {
			next.prev = node;
			node.next = next;
		}

		next = node;
		node.prev = this;
	}

	/*
	 * 按 key 更新已有节点 或创建新节点
	 */
	static void addEntry(PooledNode node, int key, int op, int value, int extraA, int extraB) {
		// 生成新节点
		PooledNode newNode = null;
		// 指向游标节点
		PooledNode cur = null;

		if (node == null) {
			return;
		}

		// key 小于起始节点
		if (key < node.key) {
			// A key below the head's key bypasses findFloor, because that call would return null.
			if (value > 0) {
				newNode = PooledNode.obtain();
				newNode.key = key;
				newNode.value = value;
				newNode.extraA = extraA;
				newNode.extraB = extraB;
				// 挂载于节点
				node.insertAfter(newNode);
			}
			return;
		}

		// Here key ≥ node.key, so findFloor returns at least node and never null.
		cur = node.findFloor(key);
		if (cur.key == key) {
			// 找到相同 key 的节点 更新数值
			cur.value = GameCanvas.applyOp(cur.value, op, value);
			/* 数值减为 0 时释放此结点 */
			if (cur.value <= 0) {
				// The node is unlinked before being recycled so that its neighbours stay
				// connected.
				cur.unlink();
				cur.recycle();
			}
			return;
		} else {
			if (value > 0) {
				newNode = PooledNode.obtain();
				newNode.key = key;
				newNode.value = value;
				newNode.extraA = extraA;
				newNode.extraB = extraB;
				// 挂载于最邻近的上一个节点
				cur.insertAfter(newNode);
				return;
			}
		}
		return;
	}

	// 断开 断开后前后结点相连
	final void unlink() {
		if (null != prev)
			prev.next = next;
		if (null != next)
			next.prev = prev;
		prev = null;
		next = null;
	}

	final void copyFrom(PooledNode node) {
		key = node.key;
		kind = node.kind;
		value = node.value;
		extraA = node.extraA;
		extraB = node.extraB;
	}
}
