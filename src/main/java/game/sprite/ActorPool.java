package game.sprite;

// An object pool that keeps its actors in two doubly linked lists:
// a free list and an active list.
//
// 'acquire' moves the first free actor to the end of the active list;
// 'release' moves an actor back to the end of the free list.
public final class ActorPool
{

	private Actor freeHead;	// the first free item
	private Actor freeTail;	// the last free item

	/**
	 * The first acquire sets it and release moves it forward, so an iteration can release the
	 * current actor.
	 */
	public Actor cursor;		// shared iteration cursor over the active items

	private Actor activeHead;	// the first active item
	private Actor activeTail;	// the last active item


	public ActorPool(Actor[] arr) 
	{
		// Arrays with fewer than two actors leave the pool empty, so acquire returns null.
		if (arr != null && arr.length >= 2) 
		{
			// setup the freeHead
			this.freeHead = arr[0];
			
			// setup the freeTail
			this.freeTail = arr[arr.length-1];

			// link each item to its neighbours
			for (int i=0; i<arr.length; i++) 
			{
				// if we're not at the end, set the next item
				arr[i].next = (i < arr.length-1) ? arr[i+1] : null;

				// if we're not at the beginning, set the previous item
				arr[i].prev = (i > 0 ? arr[i-1] : null);
			}
		} 
		else {
			System.out.println("Invalid arguments in GameActorPool constructor");
		}
	}


	// Takes the first free item and appends it to the active list.
	// Returns null if no free item is left.
	public final Actor acquire()
	{
		if (this.freeHead != null) 
		{
			// the following free item becomes the new head, so it has no previous item
			if (this.freeHead.next != null) {
				this.freeHead.next.prev = null;
			}

			Actor nextFree;
			nextFree = this.freeHead.next;
			this.freeHead.next = null;

			// append the item after the last active item
			if (this.activeTail != null) 
			{
				this.freeHead.prev = this.activeTail; 
				this.activeTail.next = this.freeHead; 
			}

			// the item becomes the last active item
			this.activeTail = this.freeHead;
			

			// if there is no first active item, the item becomes it
			if (this.activeHead == null) {
				this.activeHead = this.freeHead;
			}

			// if there is no cursor, the item becomes it
			if (this.cursor == null) {
				this.cursor = this.freeHead;
			}

			// Taking the last free item leaves the free list empty.
			if (this.freeTail == this.freeHead) {
				this.freeTail = null;
			}


			Actor acquired = this.freeHead;
			this.freeHead = nextFree;

			return acquired;
		} 
		else {
			return null;
		}
	}


	// Removes an item from the active list and appends it to the free list.
	public final void release(Actor actor) 
	{
		// if there's a previous item, it should now point to the next item
		if (actor.prev != null) {
			actor.prev.next = actor.next;
		}

		// if there's a next item, it should now point back to the previous item
		if (actor.next != null) {
			actor.next.prev = actor.prev;
		}

		// if the item is the first active item, replace it with its next item
		if (this.activeHead == actor) {
			this.activeHead = actor.next;
		}

		// if the item is the cursor, replace it with its next item
		if (this.cursor == actor) {
			this.cursor = actor.next;
		}

		// if the item is the last active item, replace it with its previous item
		if (this.activeTail == actor) {
			this.activeTail = actor.prev;
		}

		// next item should be cleared
		actor.next = null;

		// if there is no free item, the item becomes the first free item
		if (this.freeHead == null) {
			this.freeHead = actor;
			actor.prev = null;
		}

		// append the item after the last free item, if any
		if (this.freeTail != null) {
			actor.prev = this.freeTail;
			this.freeTail.next = actor;
		} else {
			// previous item should be cleared
			actor.prev = null;
		}

		// the item becomes the last free item
		this.freeTail = actor;
	}
	
}
