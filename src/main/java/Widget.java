/*
 * Builds, updates and paints a tree of framed UI panels for a MIDP canvas, where an integer kind
 * picks which builder initScreen runs, which GameCanvas handler update calls and which drawer
 * paint calls. Widgets come from a fixed pool of 32 that initPool fills; builders pop children
 * from it, and recycle pushes a whole subtree back. Each frame, update either forwards to the
 * child named by activeChild or runs runAction, which moves the cursor in GameCanvas.cursors[slot]
 * and sets state, and then runs the kind handler and any sub-items. Static command fields are
 * shared by every widget: applyCommand writes them, while runAction and update read and clear
 * them. initPool and setTileSet must run before any screen is built, because builders pop widgets
 * and createBackground measures tiles.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Widget implements Layout {
    /**
     * Sprite sheet shared by every widget: paintFrame and createBackground measure and draw frame
     * tiles from it, and kind 61 plays its animation.
     */
    static Sprite tileSet;
    /**
     * Set by addChild; release and activate write this parent's activeChild to move update routing
     * up or down the tree.
     */
    Widget parent;
    /**
     * Capacity is fixed at 8 by the constructor and addChild never grows it, so a widget can hold
     * at most 8 children.
     */
    Widget[] children;
    /**
     * Extra widget updated through updateVisibility, painted after this widget's content, and
     * recycled together with it.
     */
    Widget overlay;
    int childCount;
    /**
     * One code that selects the builder in initScreen, the handler in update and the drawer in
     * paint; a code with no case in a switch does nothing there.
     */
    int kind;
    boolean visible;
    /**
     * Index into GameCanvas.cursors of the cursor this widget moves and reads.
     */
    int slot;
    /**
     * When set on a widget without a parent, release closes the popup through
     * GameCanvas.closePopup.
     */
    boolean pending;
    int delay;
    /**
     * Result of the last input step: 0 no move, 4 cursor went lower, 5 cursor went higher, 6
     * selection jumped, -1 widget finished.
     */
    int state;
    /**
     * -1 means this widget runs its own input step; any other value is the index of the child that
     * update forwards to instead.
     */
    int activeChild;
    boolean disabled;

    /**
     * When set, the next update of a widget that handles input itself clears paused and confirmed,
     * then clears this flag.
     */
    static boolean resetPending = false;
    /**
     * Command code read by applyCommand; -1 matches no case, so applyCommand then changes nothing.
     */
    static int command = -1;
    static int commandArg = -1;

    static boolean paused = false;
    /**
     * Set by command 3; in modes 1 and 2 runAction uses it as the override that ends the widget.
     */
    static boolean confirmed = false;
    /**
     * Frames runAction skips in modes 1 and 2 before advancing the script; command 0 adds
     * commandArg to it.
     */
    static int waitFrames = 0;

    /**
     * Per-kind data; allocValues creates it and addValue appends, with valueCount as the number of
     * used entries.
     */
    int[] values;
    int valueCount;
    /**
     * Counted down once per update while positive; runAction treats 0 as the end of the widget,
     * and -1 from initScreen never reaches 0.
     */
    int timer;
    int indexInParent;
    /**
     * x, y, width and height; stays null until setBounds, and paintFrame skips drawing while it is
     * null.
     */
    int[] bounds;
    /**
     * Frame description filled by createBackground: corner tile, horizontal edge tile, vertical
     * edge tile, fill colour and image flag; a negative tile index or fill skips that part.
     */
    int[] paint;
    /**
     * Number of choices passed to cycleOption; grid and list builders set it from their node
     * count.
     */
    int itemCount;
    int visibleRows;
    /**
     * -1 until runAction copies GameCanvas.focusIndex into it on a frame that does not end the
     * widget.
     */
    int chosen;
    /**
     * Index of the first visible row, kept in step with the cursor by updateScroll and
     * updateCarousel.
     */
    int scrollOffset;
    /**
     * Three values forwarded to cycleOption; while null, runAction skips the selection step and
     * only the timer can end the widget.
     */
    int[] params;
    boolean selectable;
    int animFrame;
    int textSize;
    /**
     * Frames counted by updateVisibility while an overlay stays hidden; resetAnim sets it back to
     * 0.
     */
    int hoverCount;
    /**
     * Items per row in a kind 58 grid; updateCarousel divides cursor positions by it to get row
     * numbers.
     */
    int columns;
    /**
     * Translucent interior image that createBackground makes when the image flag is 1; paintFrame
     * draws it in place of a solid fill.
     */
    Image background;
    /**
     * Nodes of a doubly linked list: firstItem follows the cursor node one step per move, while
     * lastItem moves only when the window scrolls, so it follows the node at scrollOffset.
     */
    PooledNode firstItem = null;
    PooledNode lastItem = null;

    // Preallocated widgets; poolTop is the index of the next free one.
    private static Widget[] pool = null;
    /**
     * Top index of the pool stack: obtainFromPool reads and then decrements it, recycle increments
     * it and then stores.
     */
    static int poolTop = 0;

    /**
     * Selects the input path in runAction: 0 moves the cursor by keys through cycleOption, 1 and 2
     * drive it through advanceScript; command 5 sets it, and release drops sub-item links only
     * when it is not 0.
     */
    static byte mode = 0;

    /**
     * Up to two widgets updated after the kind handler; these are extra references to widgets
     * owned through some children array, so clearSubItems only nulls them and never recycles.
     */
    Widget[] subItems;
    int subItemCount = 0;

    /**
     * Private so that widgets are made only by initPool; the arrays created here are kept and
     * reused over every later pool round trip.
     */
    private Widget() {
        childCount = 0;
        children = new Widget[ 8 ];
        paint = new int[ 5 ];
        subItems = new Widget[ 2 ];
        kind = 0;
        state = 0;
        pending = false;
        indexInParent = 0;
    }

    /**
     * Gives update routing back to the parent by setting parent.activeChild to -1; a root widget
     * with pending closes the popup instead.
     */
    final void release() {
        if ( null != parent ) {
            parent.activeChild = -1;
        }
        else if ( pending ) {
            GameCanvas.closePopup();
        }
        if ( subItemCount > 0 && mode != 0 ) {
            clearSubItems();
        }
    }

    /**
     * Same as release, and also hides the widget so paint skips its frame and content.
     */
    final void deactivate() {
        release();
        visible = false;
    }

    /**
     * Makes the parent forward updates here by storing this widget's index, and makes this widget
     * handle input itself. A timeout of 0 ends it on the next runAction, because timer==0 counts
     * as an override; -1 means no timeout.
     */
    final void activate( final int timeout ) {
        if ( null != parent ) {
            parent.activeChild = indexInParent;
        }
        activeChild = -1;
        visible = true;
        chosen = -1;
        state = 0;
        timer = timeout;
    }

    /**
     * Activates with timer -1, which update never counts down, so only input can end the widget.
     */
    final void clearActivation() {
        activate( -1 );
    }

    /**
     * Records the position as indexInParent so that activate can later point parent.activeChild at
     * this child; a ninth child would overrun the 8-slot array.
     */
    final void addChild( final Widget child ) {
        child.parent = this;
        children[ childCount ] = child;
        children[ childCount ].indexInParent = childCount++;
    }

    /**
     * Returns every child subtree to the pool and empties the list, so the same widget can be
     * filled again.
     */
    final void removeChildren() {
        for ( int i = 0; i < childCount; ++i ) {
            children[ i ].recycle();
            children[ i ] = null;
        }
        childCount = 0;
    }

    /**
     * Drops references so that a pooled widget carries no old lists, image or bounds into its next
     * use; the children, paint and subItems arrays are kept for reuse.
     */
    final void clearData() {
        valueCount = childCount = 0;
        params = null;
        parent = null;
        firstItem = lastItem = null;
        background = null;
        bounds = null;
        values = null;
        clearSubItems();
    }

    /**
     * Runs only once; later calls leave the existing pool as it is. After the fill, poolTop is 31,
     * the highest index.
     */
    static void initPool() {
        if ( null == pool ) {
            pool = new Widget[ 32 ];
            poolTop = 31;
            for ( int i = 0; i < 32; ++i ) {
                pool[ i ] = new Widget();
            }
        }
    }

    /**
     * Pops the top widget. initPool must have run, and at most 32 widgets can be out at once: a
     * 33rd call reads index -1 and throws ArrayIndexOutOfBoundsException.
     */
    static Widget obtainFromPool() {
        return pool[ poolTop-- ];
    }

    /**
     * Recycles depth first, children and then the overlay, before this widget pushes itself, so
     * that a whole subtree goes back in one call. Sub-items are not recycled here because they are
     * recycled through the children array that owns them.
     */
    final void recycle() {
        int i;
        for ( i = 0; i < childCount; ++i ) {
            children[ i ].recycle();
            children[ i ] = null;
        }
        if ( null != overlay ) {
            overlay.recycle();
            overlay = null;
        }
        clearData();
        pool[ ++poolTop ] = this;
    }

    /**
     * Allocates only when no array exists, so a later call with a larger count keeps the old
     * array; clearData nulls it, so each pooled reuse allocates again.
     */
    final void allocValues( final int count ) {
        if ( values == null ) {
            values = new int[ count ];
        }
    }

    /**
     * Grows by 8 slots when full: with length 8, the ninth value copies into a new array of length
     * 16. values must exist first, through allocValues.
     */
    final void addValue( final int value ) {
        if ( valueCount >= values.length ) {
            final int[] nv = new int[ values.length + 8 ];
            System.arraycopy( values, 0, nv, 0, values.length );
            values = nv;
        }
        values[ valueCount++ ] = value;
    }
    
    /**
     * Stores the frame description used by paintFrame. With isImage 1 it also builds, only once
     * per widget use, a translucent RGB image of the interior. The interior is the width minus two
     * vertical-edge widths by the height minus two horizontal-edge heights: bounds 95x126 with
     * edges 8 wide and 6 high give 79x114. bounds and tileSet must be set before this is called.
     */
    private void createBackground( final int corner, final int edgeH, final int edgeV, final int fillColor, final int isImage ) {
        paint[ 0 ] = corner;
        paint[ 1 ] = edgeH;
        paint[ 2 ] = edgeV;
        paint[ 3 ] = fillColor;
        paint[ 4 ] = isImage;
        if ( isImage == 1 ) {
            // background is cleared only by clearData, so changing bounds later does not rebuild
            // the image.
            if ( background == null ) {
                int topW = 0;
                int leftW = 0;
                if ( paint[ 1 ] >= 0 ) {
                    topW = Widget.tileSet.getSourceHeight( paint[ 1 ] );
                }
                if ( paint[ 2 ] >= 0 ) {
                    leftW = Widget.tileSet.getSourceWidth( paint[ 2 ] );
                }
                final int[] px = new int[ ( bounds[ 2 ] - ( leftW << 1 ) ) * ( bounds[ 3 ] - ( topW << 1 ) ) ];
                for ( int i = 0; i < px.length; ++i ) {
                    // Alpha 0x99 is 153 of 255, so the fill is partly see-through; fillColor is
                    // ORed in as plain RGB below it.
                    px[ i ] = ( 0x99 << 24 ) | fillColor;
                }
                background = Image.createRGBImage( px, bounds[ 2 ] - ( leftW << 1 ), bounds[ 3 ] - ( topW << 1 ), true );
            }
        }
    }

    /**
     * Must run before building any screen whose frame uses tile indices, because createBackground
     * and paintFrame dereference tileSet.
     */
    static void setTileSet( final Sprite sprite ) {
        Widget.tileSet = sprite;
    }

    /**
     * Reuses an existing params array; targetSlot picks which cursor runAction moves.
     */
    private void setParams( final int p, final int p2, final int p3, final boolean selectable, final int targetSlot ) {
        if ( params == null ) {
            params = new int[ 3 ];
        }
        params[ 0 ] = p;
        params[ 1 ] = p2;
        params[ 2 ] = p3;
        this.selectable = selectable;
        slot = targetSlot;
    }

    // Runs the input step for this widget and records in which direction the selection moved.
    private void runAction() {
        // Cursor value before the step; the result is compared with it to tell the direction of
        // the move.
        final int saved = GameCanvas.cursors[ slot ];
        int result = 0;
        boolean override = false;
        // Reset first, so that a directional state lasts for only the frame in which the move
        // happened.
        state = 0;
        if ( null != params ) {
            switch ( Widget.mode ) {
                case 0: {
                    result = GameCanvas.cycleOption( slot, itemCount, params[ 0 ], params[ 1 ], params[ 2 ], selectable );
                    override = GameCanvas.isKeyPressed( 524288 );
                    break;
                }
                case 1:
                case 2: {
                    if ( !disabled ) {
                        // While wait frames remain, the frame ends here, before the state checks
                        // and before chosen is updated.
                        if ( Widget.waitFrames > 0 ) {
                            --Widget.waitFrames;
                            return;
                        }
                        result = GameCanvas.advanceScript( this );
                        override = Widget.confirmed;
                    }
                    break;
                }
            }
            // A jump wins over a plain direction, so updateScroll can recompute the whole window
            // rather than shift it by one row.
            if ( GameCanvas.selectionJumped ) {
                state = 6;
                resetAnim();
            }
            else if ( result > saved ) {
                state = 5;
                resetAnim();
            }
            else if ( result < saved ) {
                state = 4;
                resetAnim();
            }
        }
        // Ends the widget on override or when timer hits 0. Kind 57 traced: activate(20) sets
        // timer 20, update counts it down to 0 after 20 frames, and on the 21st frame this branch
        // sets state -1 unless a script jump is queued.
        if ( override || timer == 0 ) {
            if ( GameCanvas.scriptJump[ 0 ] >= 0 ) {
                GameCanvas.startScriptJump();
            }
            else {
                state = -1;
                resetAnim();
            }
        }
        else {
            // Every frame that does not end the widget copies the current focus index, so a kind
            // handler sees the value for this frame.
            chosen = GameCanvas.focusIndex;
        }
    }

    /**
     * No bound check: a third sub-item would overrun the 2-slot array.
     */
    private void addSubItem( final Widget w ) {
        subItems[ subItemCount++ ] = w;
    }

    final void clearSubItems() {
        for ( int i = 0; i < subItemCount; ++i ) {
            subItems[ i ] = null;
        }
        subItemCount = 0;
    }

    /**
     * Changing the text size also restarts the animation counters, for this widget and its overlay
     * chain.
     */
    final void setTextSize( final int size ) {
        textSize = size;
        resetAnim();
    }

    /**
     * Recurses through the overlay chain, so nested overlays restart together.
     */
    private void resetAnim() {
        animFrame = 0;
        hoverCount = 0;
        if ( null != overlay ) {
            overlay.resetAnim();
        }
    }

    /**
     * With bit value 4 of configFlags set, the overlay stays hidden for 11 calls after resetAnim,
     * while hoverCount goes from 0 to 11, and is shown from the 12th call on. Without that bit,
     * each press of the key mask 64 toggles visibility.
     */
    private void updateVisibility() {
        if ( ( GameCanvas.configFlags & 4 ) != 0 ) {
            if ( hoverCount > 10 ) {
                visible = true;
            }
            else {
                ++hoverCount;
                visible = false;
            }
        }
        else {
            if ( !GameCanvas.isKeyPressed( 64 ) ) {
                return;
            }
            visible = !visible;
        }
    }

    /**
     * Runs one frame for the active path of the tree. runAction comes before the kind handler so
     * that the handler sees this frame's state and cursor; sub-items and the overlay follow.
     */
    final void update() {
        if ( activeChild < 0 ) {
            runAction();
            switch ( kind ) {
                case 1: {
                    GameCanvas.slideInPanel( this );
                    break;
                }
                case 2: {
                    GameCanvas.updateOptionsMenu( this );
                    break;
                }
                case 5: {
                    GameCanvas.updateSelectionMove( this );
                    break;
                }
                case 17: {
                    GameCanvas.updateUnitChoice( this );
                    break;
                }
                case 3: {
                    GameCanvas.updateSlotAction( this );
                    break;
                }
                case 13:
                case 12: {
                    GameCanvas.updateSaveMenu( this );
                    break;
                }
                case 14: {
                    GameCanvas.updateStatus( this );
                    break;
                }
                case 40: {
                    GameCanvas.scrollPanel( this );
                    break;
                }
                case 30: {
                    GameCanvas.updateRowSelect( this );
                    break;
                }
                case 20: {
                    GameCanvas.pollSelection( this );
                    break;
                }
                case 7: {
                    GameCanvas.updateStatusPage( this );
                    break;
                }
                case 4: {
                    GameCanvas.updateItemMenu( this );
                    break;
                }
                case 21:
                case 28:
                case 54: {
                    // Kinds 21, 28 and 54 are plain scrolling lists and need no GameCanvas
                    // handler.
                    updateScroll();
                    break;
                }
                case 18: {
                    GameCanvas.handleBuy( this );
                    break;
                }
                case 38: {
                    GameCanvas.handleSummonPanel( this );
                    break;
                }
                case 6: {
                    GameCanvas.updateEquipment( this );
                    break;
                }
                case 48: {
                    GameCanvas.updateTabs( this );
                    break;
                }
                case 34: {
                    GameCanvas.updateItemTarget( this );
                    break;
                }
                case 10: {
                    GameCanvas.updateSkills( this );
                    break;
                }
                case 35: {
                    GameCanvas.updateActionTree( this );
                    break;
                }
                case 37: {
                    GameCanvas.handleSkillPanel( this );
                    break;
                }
                case 32: {
                    GameCanvas.handleSelectAction( this );
                    break;
                }
                case 27: {
                    GameCanvas.updateProgress( this );
                    break;
                }
                case 26: {
                    GameCanvas.updateSell( this );
                    break;
                }
                case 25: {
                    GameCanvas.handleUpgrade( this );
                    break;
                }
                case 43: {
                    GameCanvas.advanceCount( this );
                    break;
                }
                case 33: {
                    GameCanvas.updateCountSelect( this );
                    break;
                }
                case 61: {
                    playAnimation();
                    break;
                }
                case 31: {
                    GameCanvas.updateCharmChange( this );
                    break;
                }
                case 62: {
                    GameCanvas.updateCraftResult( this );
                    break;
                }
                case 41: {
                    GameCanvas.updateTurn( this );
                    break;
                }
                case 49: {
                    GameCanvas.updateList( this );
                    break;
                }
                case 23: {
                    GameCanvas.updateCrafting( this );
                    break;
                }
                case 22: {
                    GameCanvas.updateCraftConfirm( this );
                    break;
                }
                case 29: {
                    GameCanvas.layoutSlot( this );
                    break;
                }
                case 63: {
                    GameCanvas.updateSlider( this );
                    break;
                }
                case 42: {
                    GameCanvas.handleCancelKey( this );
                    break;
                }
                case 51: {
                    GameCanvas.handleStartupKeys();
                    break;
                }
                case 50: {
                    GameCanvas.handleTitleKeys();
                    break;
                }
                case 11: {
                    GameCanvas.updateRecords( this );
                    break;
                }
                case 36: {
                    GameCanvas.updateSkillInfo( this );
                    break;
                }
                case 46: {
                    GameCanvas.updateMainMenu( this );
                    break;
                }
                case 55: {
                    GameCanvas.updateYesNo( this );
                    break;
                }
                case 8: {
                    GameCanvas.updateCraft( this );
                    break;
                }
                case 9: {
                    GameCanvas.updateShop( this );
                    break;
                }
                case 47: {
                    GameCanvas.applyOptions( this );
                    break;
                }
                case 65: {
                    GameCanvas.updateCommand( this );
                    break;
                }
                case 56:
                case 57: {
                    GameCanvas.updateMessage( this );
                    break;
                }
                case 58: {
                    updateCarousel();
                    break;
                }
            }
            // Sub-items run a full update, including their own runAction on their own slot, after
            // this widget's handler.
            for ( int i = 0; i < subItemCount; ++i ) {
                subItems[ i ].update();
            }
            if ( null != overlay ) {
                overlay.updateVisibility();
            }
            // Cleared by the first widget on the active path that gets here, so the reset applies
            // once per request.
            if ( Widget.resetPending ) {
                Widget.resetPending = false;
                Widget.paused = false;
                Widget.confirmed = false;
            }
        }
        else {
            // While a child holds focus, this widget skips its own input step and handler and only
            // forwards.
            children[ activeChild ].update();
        }
        // Runs for every widget on the path, so a parent's timer keeps counting down while a child
        // has focus.
        if ( timer > 0 ) {
            --timer;
        }
    }

    /**
     * Keeps the visible window around the cursor, which runAction already moved this frame. On a
     * jump (state 6) the cursor becomes the last visible row: visibleRows 3 and cursor 7 give
     * offset max(0, 7-3+1) = 5, rows 5 to 7. Moves of one step shift the window by at most one
     * row.
     */
    final void updateScroll() {
        final int saved = GameCanvas.cursors[ slot ];
        // A jump recomputes only the offset; the node pointers are not moved on this path.
        if ( state == 6 ) {
            if ( saved == 0 ) {
                scrollOffset = 0;
            }
            else {
                scrollOffset = Math.max( 0, saved - visibleRows + 1 );
            }
        }
        else if ( state == 5 ) {
            if ( firstItem != null ) {
                firstItem = firstItem.next;
            }
            // With offset 0 and 3 rows, cursor 3 is one below the window, so the offset becomes 1
            // and the top node moves forward.
            if ( saved - scrollOffset >= visibleRows ) {
                ++scrollOffset;
                if ( lastItem != null ) {
                    lastItem = lastItem.next;
                }
            }
        }
        else if ( state == 4 ) {
            if ( firstItem != null ) {
                firstItem = firstItem.prev;
            }
            if ( saved < scrollOffset ) {
                --scrollOffset;
                if ( lastItem != null ) {
                    lastItem = lastItem.prev;
                }
            }
        }
    }

    /**
     * Runs a grid where row = cursor / columns. Moves made by runAction (state 5 or 4) only shift
     * the nodes and the window. Otherwise this method handles whole-row moves from key masks 16388
     * and 258 itself. Each handled move, a finish or a choice ends with release, which hands
     * update routing back to the parent.
     */
    private void updateCarousel() {
        // Reset at the start of every frame of the grid.
        GameCanvas.carouselStep = 0;
        final int saved = GameCanvas.cursors[ slot ];
        if ( state == -1 || chosen >= 0 ) {
            release();
            return;
        }
        if ( state == 5 ) {
            if ( firstItem != null ) {
                firstItem = firstItem.next;
            }
            // Scrolls one row and moves the top node by a full row of columns nodes when the new
            // row is below the window.
            if ( saved / columns - scrollOffset >= visibleRows ) {
                ++scrollOffset;
                for ( int i = 0; i < columns; ++i ) {
                    if ( lastItem != null ) {
                        lastItem = lastItem.next;
                    }
                }
            }
            release();
            return;
        }
        if ( state == 4 ) {
            if ( firstItem != null ) {
                firstItem = firstItem.prev;
            }
            if ( saved / columns < scrollOffset ) {
                --scrollOffset;
                for ( int i = 0; i < columns; ++i ) {
                    if ( lastItem != null ) {
                        lastItem = lastItem.prev;
                    }
                }
            }
            release();
            return;
        }
        if ( GameCanvas.isKeyPressed( 16388 ) ) {
            // Moving down needs at least one item after the cursor and more than one row of items.
            // The step is a full row, or whatever is left: itemCount 10, columns 4, cursor 7 leave
            // 2 items, so the cursor goes to 9.
            if ( itemCount - saved - 1 > 0 && itemCount > columns ) {
                final int step = ( itemCount - saved - 1 >= columns ) ? columns : ( itemCount - saved - 1 );
                GameCanvas.cursors[ slot ] += step;
                if ( firstItem != null ) {
                    for ( int j = 0; j < step; ++j ) {
                        // Stops at the list end instead of stepping onto a null node.
                        if ( firstItem.next != null ) {
                            firstItem = firstItem.next;
                        }
                    }
                }
                // Tested with the old row: with 4 visible rows and offset 0, a cursor on row 3,
                // the last visible row, scrolls because it moves to row 4; a cursor on row 2 does
                // not.
                if ( saved / columns - scrollOffset >= visibleRows - 1 ) {
                    ++scrollOffset;
                    if ( lastItem != null ) {
                        for ( int j = 0; j < columns; ++j ) {
                            if ( lastItem.next != null ) {
                                lastItem = lastItem.next;
                            }
                        }
                    }
                }
                state = 5;
                resetAnim();
                release();
                return;
            }
        }
        else if ( GameCanvas.isKeyPressed( 258 ) && saved >= columns ) {
            GameCanvas.cursors[ slot ] -= columns;
            if ( firstItem != null ) {
                for ( int j = 0; j < columns; ++j ) {
                    if ( firstItem.prev != null ) {
                        firstItem = firstItem.prev;
                    }
                }
            }
            // Scrolls when the old row was the top visible one: offset 2 and old row 2 give new
            // row 1 and offset 1.
            if ( saved / columns <= scrollOffset ) {
                --scrollOffset;
                if ( lastItem != null ) {
                    for ( int j = 0; j < columns; ++j ) {
                        if ( lastItem.prev != null ) {
                            lastItem = lastItem.prev;
                        }
                    }
                }
            }
            state = 4;
            resetAnim();
            release();
        }
    }

    /**
     * Advances the shared sprite animation once per frame until it reports finished, then ends and
     * hides the widget; buildScreen61 sets looping to false before this runs.
     */
    private void playAnimation() {
        if ( !Widget.tileSet.finished ) {
            Widget.tileSet.advanceAnimation();
            return;
        }
        state = -1;
        deactivate();
    }

    /**
     * Frame and content are drawn only when visible. The overlay and each visible child are drawn
     * even when this widget is hidden, the overlay first and children in index order, so later
     * children end up on top. The clip set by paintFrame stays in effect for the kind drawer.
     */
    final void paint( final Graphics g ) {
        if ( visible ) {
            paintFrame( g );
            switch ( kind ) {
                case 2: {
                    GameCanvas.drawSelectList( g, this );
                    break;
                }
                case 5: {
                    GameCanvas.drawPlate( g, this );
                    break;
                }
                case 17: {
                    GameCanvas.paintItemList( g, this );
                    break;
                }
                case 3: {
                    GameCanvas.drawSlotPanel( g, this );
                    break;
                }
                case 13:
                case 12: {
                    GameCanvas.drawSaveMenu( g, this );
                    break;
                }
                case 40: {
                    GameCanvas.drawBattleItems( g, this );
                    break;
                }
                case 30: {
                    GameCanvas.drawSlotDetails( g, this );
                    break;
                }
                case 20: {
                    GameCanvas.paintRowSelector( g, this );
                    break;
                }
                case 7: {
                    GameCanvas.drawStatusPage( g, this );
                    break;
                }
                case 8: {
                    GameCanvas.drawCraftScreen( g, this );
                    break;
                }
                case 4: {
                    GameCanvas.drawItemPanel( g, this );
                    break;
                }
                case 21: {
                    GameCanvas.drawScrollList( g, this );
                    break;
                }
                case 22: {
                    GameCanvas.drawCraftConfirm( g, this );
                    break;
                }
                case 18: {
                    GameCanvas.paintTradeScreen( g, this );
                    break;
                }
                case 38: {
                    GameCanvas.paintSummonPanel( g, this );
                    break;
                }
                case 6: {
                    GameCanvas.drawEquipment( g, this );
                    break;
                }
                case 19: {
                    GameCanvas.paintCostList( g, this );
                    break;
                }
                case 48: {
                    GameCanvas.drawTabs( g, this );
                    break;
                }
                case 34: {
                    GameCanvas.paintItemTarget( g, this );
                    break;
                }
                case 10: {
                    GameCanvas.paintSkills( g, this );
                    break;
                }
                case 11: {
                    GameCanvas.drawRecords( g, this );
                    break;
                }
                case 37: {
                    GameCanvas.paintSkillPanel( g, this );
                    break;
                }
                case 32: {
                    GameCanvas.drawHeader( g, this );
                    break;
                }
                case 27: {
                    GameCanvas.drawProgress( g, this );
                    break;
                }
                case 16: {
                    GameCanvas.drawUnitPortrait( g, this );
                    break;
                }
                case 45: {
                    GameCanvas.drawSaveSlot( g, this );
                    break;
                }
                case 26: {
                    GameCanvas.drawSell( g, this );
                    break;
                }
                case 25: {
                    GameCanvas.paintUpgradeDetails( g, this );
                    break;
                }
                case 43: {
                    GameCanvas.drawRoundBanner( g, this );
                    break;
                }
                case 33: {
                    GameCanvas.drawCountPanel( g, this );
                    break;
                }
                case 61: {
                    GameCanvas.drawSynthesizing( g, this );
                    break;
                }
                case 31: {
                    GameCanvas.drawCharmChange( g, this );
                    break;
                }
                case 62: {
                    GameCanvas.drawCraftResult( g, this );
                    break;
                }
                case 49: {
                    GameCanvas.drawList( g, this );
                    break;
                }
                case 23: {
                    GameCanvas.drawCrafting( g, this );
                    break;
                }
                case 63: {
                    GameCanvas.drawSlider( g, this );
                    break;
                }
                case 24: {
                    GameCanvas.paintUnitRow( g, this );
                    break;
                }
                case 41: {
                    GameCanvas.drawTurnOrder( g, this );
                    break;
                }
                case 51: {
                    GameCanvas.drawConfirmDialog( g );
                    break;
                }
                case 50: {
                    GameCanvas.drawTitleBackground( g );
                    break;
                }
                case 1: {
                    GameCanvas.drawIndicators( g, this );
                    break;
                }
                case 39: {
                    GameCanvas.paintTicker( g, this );
                    break;
                }
                case 46: {
                    GameCanvas.drawMainMenu( g, this );
                    break;
                }
                case 15: {
                    GameCanvas.drawUnitCard( g, this );
                    break;
                }
                case 47: {
                    GameCanvas.drawOptions( g, this );
                    break;
                }
                case 57: {
                    GameCanvas.drawFramedPanel( g, this );
                    break;
                }
                case 42: {
                    GameCanvas.drawPairRow( g, this );
                    break;
                }
                case 29: {
                    GameCanvas.drawSlotFrame( g, this );
                    break;
                }
                case 55: {
                    GameCanvas.drawYesNo( g, this );
                    break;
                }
                case 56: {
                    GameCanvas.drawMessage( g, this );
                    break;
                }
                case 36: {
                    GameCanvas.drawSkillInfo( g, this );
                    break;
                }
                case 14: {
                    GameCanvas.drawStatus( g, this );
                    break;
                }
                // Kinds 9 and 17 share the same list drawer.
                case 9: {
                    GameCanvas.paintItemList( g, this );
                    break;
                }
                case 28: {
                    GameCanvas.drawSlotIcon( g, this );
                    break;
                }
                case 59: {
                    GameCanvas.drawSoftKeys( g, this );
                    break;
                }
                case 58: {
                    GameCanvas.drawItemGrid( g, this );
                    break;
                }
            }
        }
        // The overlay's own visibility decides whether it is drawn, apart from this widget's flag.
        if ( null != overlay && overlay.visible ) {
            overlay.paint( g );
        }
        for ( int i = 0; i < childCount; ++i ) {
            if ( children[ i ].visible ) {
                children[ i ].paint( g );
            }
        }
    }

    /**
     * Reuses the array once it exists; builders that place children relative to bounds rely on it
     * being set before initScreen.
     */
    final void setBounds( final int x, final int y, final int w, final int h ) {
        if ( bounds == null ) {
            bounds = new int[ 4 ];
        }
        bounds[ 0 ] = x;
        bounds[ 1 ] = y;
        bounds[ 2 ] = w;
        bounds[ 3 ] = h;
    }

    // Draws the fill, the tiled edges and the four corners of the frame.
    private void paintFrame( final Graphics g ) {
        // No frame is drawn without bounds or with a zero or negative size.
        if ( null == bounds || bounds[ 2 ] <= 0 || bounds[ 3 ] <= 0 ) {
            return;
        }
        final int corner = paint[ 0 ];
        final int edgeH = paint[ 1 ];
        final int edgeV = paint[ 2 ];
        final int fill = paint[ 3 ];
        int cw = 0;
        int ch = 0;
        int edgeHH = 0;
        int edgeVW = 0;
        if ( corner >= 0 ) {
            cw = Widget.tileSet.getSourceWidth( corner );
            ch = Widget.tileSet.getSourceHeight( corner );
        }
        if ( edgeH >= 0 ) {
            edgeHH = Widget.tileSet.getSourceHeight( edgeH );
        }
        if ( edgeV >= 0 ) {
            edgeVW = Widget.tileSet.getSourceWidth( edgeV );
        }
        // The interior is inset by the edge thickness: x 0, width 320 and vertical edges 8 wide
        // give an interior from 8 with width 304.
        final int ix = bounds[ 0 ] + edgeVW;
        final int iy = bounds[ 1 ] + edgeHH;
        final int iw = bounds[ 2 ] - ( edgeVW << 1 );
        final int ih = bounds[ 3 ] - ( edgeHH << 1 );
        // The clip limits every tile to the frame rectangle and is not restored afterwards.
        g.setClip( bounds[ 0 ], bounds[ 1 ], bounds[ 2 ], bounds[ 3 ] );
        if ( fill >= 0 ) {
            if ( paint[ 4 ] == 1 ) {
                g.drawImage( background, ix, iy, 0 );
            }
            else {
                g.setColor( fill );
                g.fillRect( ix, iy, iw, ih );
            }
        }
        if ( edgeH >= 0 ) {
            int x = bounds[ 0 ] + cw;
            final int tileW = Widget.tileSet.getSourceWidth( edgeH );
            // Tiles run between the corners, then one last tile is placed flush against the right
            // corner. Width 100, corner 10 and tile 16 give tiles at 10, 26, 42 and 58, then one
            // at 74, which ends at 90, where the right corner begins.
            for ( ; x < bounds[ 0 ] + bounds[ 2 ] - tileW - cw; x += tileW ) {
                Widget.tileSet.render( g, edgeH, x, bounds[ 1 ], 0 );
                Widget.tileSet.render( g, edgeH, x, iy + ih, 1 );
            }
            // The closing tile is drawn only when the frame is wider than its two corners.
            if ( bounds[ 2 ] > cw << 1 ) {
                Widget.tileSet.render( g, edgeH, bounds[ 2 ] + bounds[ 0 ] - tileW - cw, bounds[ 1 ], 0 );
                Widget.tileSet.render( g, edgeH, bounds[ 2 ] + bounds[ 0 ] - tileW - cw, iy + ih, 1 );
            }
        }
        if ( edgeV >= 0 ) {
            int y = bounds[ 1 ] + ch;
            final int tileH = Widget.tileSet.getSourceHeight( edgeV );
            // Same tiling on the left and right edges, with the closing tile flush against the
            // bottom corner.
            for ( ; y < bounds[ 1 ] + bounds[ 3 ] - tileH - ch; y += tileH ) {
                Widget.tileSet.render( g, edgeV, bounds[ 0 ], y, 0 );
                Widget.tileSet.render( g, edgeV, ix + iw, y, 2 );
            }
            if ( bounds[ 3 ] > ch << 1 ) {
                Widget.tileSet.render( g, edgeV, bounds[ 0 ], bounds[ 1 ] + bounds[ 3 ] - tileH - ch, 0 );
                Widget.tileSet.render( g, edgeV, ix + iw, bounds[ 1 ] + bounds[ 3 ] - tileH - ch, 2 );
            }
        }
        // Corners are drawn last, so they cover the ends of the edge tiles.
        if ( corner >= 0 ) {
            Widget.tileSet.render( g, corner, bounds[ 0 ], bounds[ 1 ], 0 );
            Widget.tileSet.render( g, corner, bounds[ 0 ] + bounds[ 2 ] - cw, bounds[ 1 ], 2 );
            Widget.tileSet.render( g, corner, bounds[ 0 ], bounds[ 1 ] + bounds[ 3 ] - ch, 1 );
            Widget.tileSet.render( g, corner, bounds[ 0 ] + bounds[ 2 ] - cw, bounds[ 1 ] + bounds[ 3 ] - ch, 3 );
        }
    }

    /**
     * Applies the pending static command to this widget without clearing it, so calling it again
     * repeats the effect. Case 6 toggles disabled: arg -1 toggles this widget, an arg of at least
     * subItems.length toggles both sub-items, and any other arg toggles the one sub-item at that
     * index.
     */
    final void applyCommand() {
        switch ( Widget.command ) {
            case 0: {
                Widget.waitFrames += Widget.commandArg;
                break;
            }
            case 1: {
                if ( slot >= 0 ) {
                    GameCanvas.cursors[ slot ] = Widget.commandArg;
                    break;
                }
                break;
            }
            case 2: {
                Widget.paused = true;
                break;
            }
            case 3: {
                Widget.confirmed = true;
                break;
            }
            case 4: {
                if ( slot >= 0 ) {
                    GameCanvas.cursors[ slot ] = 0;
                    break;
                }
                break;
            }
            case 5: {
                // The cast keeps only the low byte of commandArg.
                Widget.mode = (byte)Widget.commandArg;
                break;
            }
            case 6: {
                // A disabled widget skips advanceScript in modes 1 and 2, so toggling pauses or
                // resumes its scripted input.
                if ( Widget.commandArg == -1 ) {
                    disabled = !disabled;
                    break;
                }
                if ( Widget.commandArg >= subItems.length ) {
                    for ( int i = 0; i < subItems.length; ++i ) {
                        subItems[ i ].disabled = !subItems[ i ].disabled;
                    }
                    break;
                }
                subItems[ Widget.commandArg ].disabled = !subItems[ Widget.commandArg ].disabled;
                break;
            }
        }
    }

    /**
     * Resets the per-screen state, sets the kind and runs its builder, then clears the cursor at
     * slot. slot itself is not reset, so a builder that does not call setParams clears the cursor
     * at whatever slot the widget still holds. Kinds read bounds while building, so bounds must
     * come first, which create provides.
     */
    final void initScreen( final int k ) {
        itemCount = state = 0;
        pending = false;
        // -1 disables the timeout, because update decrements only positive timers.
        timer = -1;
        chosen = -1;
        activeChild = -1;
        delay = 0;
        disabled = false;
        textSize = 0;
        animFrame = 0;
        scrollOffset = 0;
        kind = k;
        switch ( k ) {
            case 2: {
                buildScreen2();
                break;
            }
            case 5: {
                buildScreen5();
                break;
            }
            case 37: {
                buildScreen37();
                break;
            }
            case 38: {
                buildScreen38();
                break;
            }
            case 39: {
                buildScreen39();
                break;
            }
            case 17: {
                buildScreen17();
                break;
            }
            case 3: {
                buildScreen3();
                break;
            }
            case 13:
            case 12: {
                buildScreen12();
                break;
            }
            case 40: {
                buildScreen40();
                break;
            }
            case 30: {
                buildScreen30();
                break;
            }
            case 20: {
                buildScreen20();
                break;
            }
            case 7: {
                buildScreen7();
                break;
            }
            case 4: {
                buildScreen4();
                break;
            }
            case 21: {
                buildScreen21();
                break;
            }
            case 54: {
                buildScreen54();
                break;
            }
            case 18: {
                buildScreen18();
                break;
            }
            case 19: {
                buildScreen19();
                break;
            }
            case 6: {
                buildScreen6();
                break;
            }
            case 48: {
                buildScreen48();
                break;
            }
            case 34: {
                buildScreen34();
                break;
            }
            case 10: {
                buildScreen10();
                break;
            }
            case 35: {
                buildScreen35();
                break;
            }
            case 11: {
                buildScreen11();
                break;
            }
            case 36: {
                buildScreen36();
                break;
            }
            case 32: {
                buildScreen32();
                break;
            }
            case 27: {
                buildScreen27();
                break;
            }
            case 15: {
                buildScreen15();
                break;
            }
            case 16: {
                buildScreen16();
                break;
            }
            case 45: {
                createBackground( 9, 10, 11, 2254472, 0 );
                break;
            }
            case 26: {
                buildScreen26();
                break;
            }
            case 25: {
                buildScreen25();
                break;
            }
            case 43: {
                buildScreen43();
                break;
            }
            case 33: {
                buildScreen33();
                break;
            }
            case 61: {
                buildScreen61();
                break;
            }
            case 31: {
                buildScreen31();
                break;
            }
            case 62: {
                buildScreen62();
                break;
            }
            case 63: {
                buildScreen63();
                break;
            }
            case 49: {
                buildScreen49();
                break;
            }
            case 24: {
                buildScreen24();
                break;
            }
            case 41: {
                buildScreen41();
                break;
            }
            case 51: {
                buildScreen51();
                break;
            }
            case 1: {
                buildScreen1();
                break;
            }
            case 46: {
                buildScreen46();
                break;
            }
            case 47: {
                buildScreen47();
                break;
            }
            case 57: {
                buildScreen57();
                break;
            }
            case 42: {
                createBackground( 0, 1, 2, 4509928, 0 );
                setBounds( 0, 43, 320, 155 );
                break;
            }
            case 55: {
                buildScreen55();
                break;
            }
            case 56: {
                buildScreen56();
                break;
            }
            case 14: {
                buildScreen14();
                break;
            }
            case 9: {
                buildScreen9();
                break;
            }
            case 28: {
                buildScreen28();
                break;
            }
            case 29: {
                buildScreen29();
                break;
            }
            case 59: {
                createBackground( -1, -1, -1, -1, 0 );
                break;
            }
            case 58: {
                buildScreen58();
                break;
            }
            case 23: {
                buildScreen23();
                break;
            }
            case 8: {
                buildScreen8();
                break;
            }
            case 22: {
                buildScreen22();
                break;
            }
            case 60: {
                buildScreen60();
                break;
            }
        }
        // Runs after the builder, so it overrides any cursor value the builder set for this slot.
        GameCanvas.cursors[ slot ] = 0;
    }

    /**
     * Sets a frame and an input step on cursor 26 but no choices; itemCount stays 0 from
     * initScreen.
     */
    private void buildScreen33() {
        createBackground( 6, 7, 8, 2254472, 0 );
        setParams( 258, 16388, 264224, false, 26 );
    }

    /**
     * Two choices, plus a 3-row kind 54 list built from partyLists[6] and a kind 14 description
     * placed relative to this widget's bounds. Both are sub-items, so they update each frame after
     * this widget's handler.
     */
    private void buildScreen11() {
        itemCount = 2;
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 4112, 1032, 0, false, 13 );

        final Widget detail = Widget.obtainFromPool();
        detail.initScreen( 54 );
        detail.setParams( 16388, 258, 0, false, 14 );
        detail.visibleRows = 3;
        GameCanvas.fillNodeList( 0, detail, GameCanvas.partyLists[ 6 ] );
        addChild( detail );

        final Widget desc = Widget.obtainFromPool();
        desc.create( 14, bounds[ 0 ] + 6, bounds[ 1 ] + 150, 308, 70, true );
        // Written after create, because the kind 14 builder is what allocates values; -1 stands
        // for an empty list.
        desc.values[ 1 ] = ( detail.firstItem == null ) ? -1 : detail.firstItem.key;
        desc.values[ 0 ] = 6;
        desc.values[ 2 ] = 1;
        addChild( desc );

        addSubItem( detail );
        addSubItem( desc );

        // Added last, so it is drawn over the other children.
        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    /**
     * Bounds and visibility are set before initScreen, because builders read bounds, and some,
     * such as buildScreen26, override visible.
     */
    final void create( final int k, final int x, final int y, final int w, final int h, final boolean visible ) {
        setBounds( x, y, w, h );
        this.visible = visible;
        initScreen( k );
    }

    /**
     * Seven choices and six hidden children; the order of addChild fixes the indexInParent values
     * 0 to 5 that activate later stores in activeChild.
     */
    private void buildScreen46() {
        itemCount = 7;
        visibleRows = 1;
        setParams( 4112, 1032, 264224, true, 1 );
        final Widget w0 = Widget.obtainFromPool();
        w0.create( 12, 0, 0, 320, 240, false );
        addChild( w0 );
        final Widget backdrop = Widget.obtainFromPool();
        backdrop.create( 0, 0, 0, 320, 240, false );
        addChild( backdrop );
        final Widget w2 = Widget.obtainFromPool();
        w2.initScreen( 50 );
        // initScreen does not touch visible, so hiding is set here by hand.
        w2.visible = false;
        addChild( w2 );
        final Widget w3 = Widget.obtainFromPool();
        w3.create( 55, 79, 90, 162, 60, false );
        addChild( w3 );
        final Widget w4 = Widget.obtainFromPool();
        w4.create( 51, 0, 0, 320, 240, false );
        addChild( w4 );
        final Widget w5 = Widget.obtainFromPool();
        w5.create( 27, 0, 0, 320, 240, false );
        addChild( w5 );
    }

    private void buildScreen55() {
        itemCount = 2;
        textSize = Layout.fontHeight;
        createBackground( 6, 7, 8, 2254472, 0 );
        setParams( 4112, 1032, 264224, false, 21 );
    }

    private void buildScreen56() {
        createBackground( 6, 7, 8, 4509928, 0 );
        textSize = Layout.fontHeight;
    }

    /**
     * Starts itself with a 20-frame timeout and pending set. After 21 updates runAction marks it
     * finished, and a root widget closes the popup on release.
     */
    private void buildScreen57() {
        createBackground( 6, 7, 8, 4509928, 0 );
        timer = 20;
        pending = true;
        activate( 20 );
        textSize = Layout.fontHeight;
    }

    /**
     * The item count treats values as two leading entries plus three per item: 14 values give
     * (14-2)/3 = 4 items.
     */
    private void buildScreen40() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setBounds( 0, 43, 320, 155 );
        visibleRows = 4;
        allocValues( 32 );
        GameCanvas.fillItemLists( this );
        itemCount = ( valueCount - 2 ) / 3;
    }

    /**
     * Three values per entry: 12 values give 4 entries.
     */
    private void buildScreen41() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setBounds( 85, 35, 150, 170 );
        allocValues( 12 );
        GameCanvas.fillTurnOrder( this );
        itemCount = valueCount / 3;
        final Widget w0 = Widget.obtainFromPool();
        w0.create( 43, 0, Layout.startY, 320, Layout.rowHeight, false );
        addChild( w0 );
    }

    private void buildScreen43() {
        createBackground( 0, 1, 2, 4509928, 0 );
        allocValues( 8 );
    }

    /**
     * Seven choices; the kind 0 child has no builder, handler or drawer case.
     */
    private void buildScreen1() {
        itemCount = 7;
        createBackground( 12, 13, 14, 4509928, 0 );
        setParams( 4112, 1032, 264224, true, 2 );
        final Widget detail = Widget.obtainFromPool();
        detail.initScreen( 0 );
        addChild( detail );
        GameCanvas.startPanelSlide();
    }

    /**
     * Two kind 45 slot frames stacked 84 pixels apart, at y 30 and 114, followed by the yes/no
     * box, the message box and the banner as children 2 to 4.
     */
    private void buildScreen12() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 15 );
        itemCount = 2;
        for ( int i = 0; i < itemCount; ++i ) {
            final Widget w = Widget.obtainFromPool();
            w.create( 45, 6, 30 + 84 * i, 308, 84, true );
            addChild( w );
        }
        final Widget w2 = Widget.obtainFromPool();
        w2.create( 55, 79, 90, 162, 60, false );
        addChild( w2 );
        final Widget w3 = Widget.obtainFromPool();
        w3.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( w3 );
        final Widget w4 = Widget.obtainFromPool();
        w4.create( 59, 0, 0, 320, 240, true );
        addChild( w4 );
    }

    private void buildScreen47() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 29 );
        itemCount = 1;
        final Widget w = Widget.obtainFromPool();
        w.create( 59, 0, 0, 320, 240, true );
        addChild( w );
    }

    private void buildScreen48() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 37 );
        itemCount = 3;
        delay = 1860;
        final Widget w = Widget.obtainFromPool();
        w.create( 63, 0, 0, 320, 240, false );
        addChild( w );
        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen63() {
        createBackground( 0, 1, 2, 4509928, 0 );
        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen49() {
        createBackground( 0, 1, 2, 4509928, 0 );
        delay = 2024;
        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    /**
     * A 6-column grid over the nodes after the head of partyLists[3], with itemCount 0 for an
     * empty list. The description is a sub-item of the grid rather than of this widget, so the
     * grid updates it.
     */
    private void buildScreen32() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 4112, 1032, 264224, true, 19 );
        itemCount = 2;

        final Widget grid = Widget.obtainFromPool();
        grid.create( 58, 40, 62, 40, 30, true );
        grid.visibleRows = 4;
        grid.columns = 6;
        grid.firstItem = GameCanvas.partyLists[ 3 ].next;
        grid.lastItem = grid.firstItem;
        grid.itemCount = ( grid.firstItem == null ) ? 0 : grid.firstItem.count();
        addChild( grid );

        final Widget desc = Widget.obtainFromPool();
        desc.create( 14, 12, 174, 290, 45, true );
        // Index 2 exists because the kind 14 builder allocates 8 values.
        desc.values[ 2 ] = 0;
        addChild( desc );

        final Widget count = Widget.obtainFromPool();
        count.create( 33, 60, 60, 200, 120, false );
        addChild( count );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        grid.addSubItem( desc );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen24() {
        createBackground( -1, -1, -1, -1, 0 );
        setParams( 4112, 1032, 264224, false, 25 );
        itemCount = GameCanvas.partySize;
        GameCanvas.cursors[ slot ] = 0;
    }

    /**
     * Lists the first party unit's primary list with 3 visible rows; the text sizes are measured
     * only when that list has nodes.
     */
    private void buildScreen10() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, false, 11 );
        visibleRows = 3;
        firstItem = GameCanvas.units[ GameCanvas.unitIndices[ 0 ] ].primaryList.next;
        lastItem = firstItem;
        itemCount = ( firstItem == null ) ? 0 : firstItem.count();
        if ( firstItem != null ) {
            this.setTextSize( GameCanvas.measureText( GameCanvas.getString( 1237 + firstItem.key ), 160, 0 ) );
        }

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 24, 12, 60, 0, 0, true );
        addChild( w0 );

        final Widget w = Widget.obtainFromPool();
        w.create( 25, 0, 0, 320, 240, false );
        addChild( w );

        final Widget info = Widget.obtainFromPool();
        info.create( 14, 6, 165, 308, 55, false );
        // Shown even though create passed false.
        info.visible = true;
        info.values[ 0 ] = 1;
        info.values[ 2 ] = 1;
        if ( firstItem != null ) {
            info.values[ 1 ] = firstItem.key;
            info.setTextSize( GameCanvas.measureText( GameCanvas.getString( 915 + firstItem.key ), info.bounds[ 2 ] - 20, 1 ) );
        }
        else {
            info.values[ 1 ] = -1;
        }
        addChild( info );

        addSubItem( w0 );
        addSubItem( info );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen25() {
        createBackground( 0, 1, 2, 4509928, 0 );

        setParams( 0, 0, 264224, false, 32 );
        allocValues( 18 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen14() {
        createBackground( 9, 10, 11, 2254472, 0 );
        allocValues( 8 );
    }

    private void buildScreen36() {
        createBackground( 9, 10, 11, 2254472, 0 );
        allocValues( 8 );
    }

    /**
     * One kind 15 card per party member, 52 pixels apart, each holding its unit index. With two
     * more children added after them, the 8-child limit fits at most 6 members.
     */
    private void buildScreen5() {
        itemCount = GameCanvas.partySize;
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 3 );
        allocValues( 8 );
        for ( int i = 0; i < GameCanvas.partySize; ++i ) {
            final Widget w = Widget.obtainFromPool();
            w.create( 15, 30, 25 + 52 * i, 260, 50, true );
            w.addValue( GameCanvas.unitIndices[ i ] );
            addChild( w );
        }
        final Widget w2 = Widget.obtainFromPool();
        w2.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( w2 );
        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen15() {
        createBackground( -1, -1, -1, 4509928, 0 );
        allocValues( 8 );
    }

    private void buildScreen60() {
        createBackground( 6, 7, 8, 2254472, 0 );
    }

    /**
     * Reads the cursors before initScreen clears this widget's cursor, so the description is
     * measured for the cursor values left from before.
     */
    private void buildScreen6() {
        itemCount = Layout.indexes.length;
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 5 );

        final Widget portrait = Widget.obtainFromPool();
        portrait.create( 16, 0, 0, 320, 89, true );
        addChild( portrait );

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 20, bounds[ 0 ] + 105, bounds[ 1 ], 110, 100, false );
        addChild( w0 );

        final Widget w1 = Widget.obtainFromPool();
        w1.create( 17, 0, 0, 320, 240, false );
        addChild( w1 );

        final Widget w2 = Widget.obtainFromPool();
        w2.create( 18, 0, 0, 320, 240, false );
        addChild( w2 );

        final Widget desc = Widget.obtainFromPool();
        desc.create( 14, bounds[ 0 ] + 6, bounds[ 1 ] + 185, 308, 35, true );
        desc.values[ 2 ] = ( GameCanvas.units[ GameCanvas.unitIndices[ GameCanvas.cursors[ portrait.slot ] ] ].equipment[ GameCanvas.cursors[ slot ] ] >= 0 ) ? 1 : 0;
        desc.values[ 0 ] = 2;
        desc.values[ 1 ] = GameCanvas.units[ GameCanvas.unitIndices[ 0 ] ].equipment[ 0 ];
        final int heroIdx = GameCanvas.cursors[ portrait.slot ];
        final int statIdx = GameCanvas.cursors[ slot ];
        desc.setTextSize( GameCanvas.measureText( GameCanvas.getString( 388 + GameCanvas.units[ GameCanvas.unitIndices[ heroIdx ] ].equipment[ statIdx ] ), desc.bounds[ 2 ] - 20, 1 ) );
        addChild( desc );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        addSubItem( portrait );
        addSubItem( desc );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    /**
     * Holds -1 as its first value until a handler writes one.
     */
    private void buildScreen16() {
        createBackground( -1, -1, -1, -1, 0 );
        setParams( 4112, 1032, 264224, true, 4 );
        itemCount = GameCanvas.partySize;
        allocValues( 8 );
        addValue( -1 );
    }

    /**
     * No setParams, so runAction moves no cursor here and only the timer can end this widget. The
     * grid's overlay is a kind 19 panel with a translucent background, shown through
     * updateVisibility each time the grid updates as a sub-item.
     */
    private void buildScreen17() {
        createBackground( 0, 1, 2, 4509928, 0 );
        itemCount = 5;
        allocValues( 8 );

        final Widget desc = Widget.obtainFromPool();
        desc.create( 14, 6, 149, 308, 70, true );
        desc.values[ 2 ] = 1;
        desc.values[ 0 ] = 2;
        addChild( desc );

        final Widget grid = Widget.obtainFromPool();
        grid.create( 58, 115, 39, 40, 30, true );
        grid.columns = 4;
        grid.visibleRows = 4;
        addChild( grid );

        addSubItem( desc );
        addSubItem( grid );

        grid.overlay = Widget.obtainFromPool();
        grid.overlay.create( 19, 0, 0, 95, 126, false );
    }

    private void buildScreen9() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 5 );
        itemCount = 5;

        final Widget desc = Widget.obtainFromPool();
        desc.create( 14, 6, 149, 308, 70, true );
        desc.values[ 0 ] = 2;
        addChild( desc );

        final Widget grid = Widget.obtainFromPool();
        grid.create( 58, 115, 39, 40, 30, true );
        grid.columns = 4;
        grid.visibleRows = 4;
        // The grid's node list is built from the first entry of Layout.indexes.
        GameCanvas.buildNodeList( Layout.indexes[ 0 ], grid, -1 );
        addChild( grid );

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 18, 0, 0, 320, 240, false );
        addChild( w0 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        grid.addSubItem( desc );

        grid.overlay = Widget.obtainFromPool();
        grid.overlay.create( 19, 0, 0, 95, 126, false );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    /**
     * Sets image flag 1, so createBackground builds the translucent interior from the bounds given
     * to create.
     */
    private void buildScreen19() {
        createBackground( 6, 7, 8, 2254472, 1 );
        allocValues( 22 );
    }

    private void buildScreen20() {
        createBackground( -1, -1, -1, -1, 0 );
        setParams( 16388, 258, 264224, true, 6 );
        itemCount = 3;
    }

    private void buildScreen18() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 0, 0, 264224, false, 0 );
        allocValues( 12 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen7() {
        itemCount = 3;
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 7 );
        allocValues( 8 );

        final Widget desc = Widget.obtainFromPool();
        desc.create( 14, 6, 148, 308, 70, true );
        desc.values[ 2 ] = 0;
        desc.values[ 0 ] = 0;
        addChild( desc );

        final Widget statusGrid = Widget.obtainFromPool();
        statusGrid.create( 58, 120, 38, 40, 30, true );
        statusGrid.visibleRows = 4;
        statusGrid.columns = 4;
        GameCanvas.fillNodeList( 0, statusGrid, GameCanvas.partyLists[ 0 ] );
        statusGrid.addSubItem( desc );
        addChild( statusGrid );

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 5, 0, 0, 320, 240, false );
        addChild( w0 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    /**
     * The banner starts hidden on this screen, unlike on most others.
     */
    private void buildScreen2() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, true, 9 );
        itemCount = 6;

        final Widget detail = Widget.obtainFromPool();
        detail.initScreen( 0 );
        addChild( detail );

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 55, 79, 90, 162, 60, false );
        addChild( w0 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, false );
        addChild( banner );
    }

    /**
     * All matching inventory entries are visible at once, listed from the node after the inventory
     * head.
     */
    private void buildScreen4() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 16388, 258, 264224, false, 33 );
        itemCount = GameCanvas.transferMatching( 12, -1 );
        visibleRows = itemCount;
        firstItem = GameCanvas.inventory.next;
        lastItem = firstItem;

        final Widget grid = Widget.obtainFromPool();
        grid.create( 32, 0, 0, 320, 240, false );
        grid.allocValues( 8 );
        addChild( grid );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen54() {
        createBackground( -1, -1, -1, -1, 0 );
    }

    private void buildScreen58() {
        createBackground( -1, -1, -1, -1, 0 );
        setParams( 4112, 1032, 264224, false, 23 );
    }

    private void buildScreen34() {
        itemCount = 4;
        visibleRows = 4;
        setParams( 4112, 1032, 264224, true, 17 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );
    }

    private void buildScreen35() {
        allocValues( 8 );
    }

    /**
     * The list child has its cursor set to 11 by setParams. actorSkills must return a non-empty
     * list, because count and key are read without a null check.
     */
    private void buildScreen37() {
        createBackground( 0, 1, 2, 4509928, 0 );

        final Widget items = Widget.obtainFromPool();
        items.slot = slot;
        items.initScreen( 54 );
        items.setParams( 16388, 258, 264224, false, 11 );
        items.firstItem = GameCanvas.actorSkills();
        items.lastItem = items.firstItem;
        items.itemCount = items.firstItem.count();
        items.visibleRows = 4;
        addChild( items );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget info = Widget.obtainFromPool();
        info.create( 36, bounds[ 0 ] + 6, bounds[ 1 ] + 170, 308, 50, true );
        info.values[ 0 ] = 1;
        info.values[ 1 ] = items.firstItem.key;
        addChild( info );

        addSubItem( items );
        addSubItem( info );

        // The list title and the description are both measured for the first skill's key.
        this.setTextSize( GameCanvas.measureText( GameCanvas.getString( 1237 + items.firstItem.key ), 180, 0 ) );
        info.setTextSize( GameCanvas.measureText( GameCanvas.getString( 915 + items.firstItem.key ), info.bounds[ 2 ] - 20, 1 ) );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    /**
     * slot is set directly and params stay null, so this widget moves no cursor itself; the
     * 5-column summon grid needs a non-empty partyLists[5], whose first node is dereferenced.
     */
    private void buildScreen38() {
        createBackground( 0, 1, 2, 4509928, 0 );
        slot = 12;

        final Widget summon = Widget.obtainFromPool();
        summon.create( 58, bounds[ 0 ] + 56, bounds[ 1 ] + 55, 40, 30, true );
        summon.columns = 5;
        summon.visibleRows = 4;
        summon.firstItem = GameCanvas.partyLists[ 5 ].next;
        summon.lastItem = summon.firstItem;
        summon.itemCount = summon.firstItem.count();
        summon.delay = 1;
        addChild( summon );

        final Widget info = Widget.obtainFromPool();
        info.create( 36, bounds[ 0 ] + 6, bounds[ 1 ] + 170, 308, 50, true );
        info.values[ 0 ] = 5;
        info.values[ 1 ] = summon.firstItem.key;
        info.setTextSize( GameCanvas.measureText( GameCanvas.getString( 31 + info.values[ 1 ] ), info.bounds[ 2 ] - 20, 1 ) );
        addChild( info );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        addSubItem( summon );
        addSubItem( info );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen39() {
        createBackground( 6, 7, 8, 4509928, 0 );
        allocValues( 8 );
    }

    /**
     * Child kind 21 builds its own list in buildScreen21, so w0.firstItem already exists when info
     * reads its key.
     */
    private void buildScreen8() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 4112, 1032, 264224, true, 34 );
        itemCount = 2;

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 21, 7, 60, 150, 91, true );
        addChild( w0 );

        final Widget info = Widget.obtainFromPool();
        info.create( 14, 7, 165, 306, 36, true );
        info.values[ 0 ] = 10;
        info.values[ 1 ] = ( w0.firstItem == null ) ? -1 : w0.firstItem.key;
        info.values[ 2 ] = 1;
        addChild( info );

        final Widget w1 = Widget.obtainFromPool();
        w1.create( 22, 0, 0, 320, 240, false );
        addChild( w1 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        addSubItem( w0 );
        addSubItem( info );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );

        // The description text is measured only when the list has a first node.
        if ( w0.firstItem != null ) {
            info.values[ 1 ] = w0.firstItem.key;
            info.setTextSize( GameCanvas.measureText( GameCanvas.getString( 1450 + w0.firstItem.key ), info.bounds[ 2 ] - 20, 1 ) );
        }
    }

    /**
     * Measures the text for the first node's key, or for key 0 when itemCount is 0.
     */
    private void buildScreen21() {
        createBackground( -1, -1, -1, -1, 0 );
        visibleRows = 3;
        setParams( 16388, 258, 264224, false, 35 );
        GameCanvas.fillNodeList( 0, this, GameCanvas.partyLists[ 10 ] );
        this.setTextSize( GameCanvas.measureText( GameCanvas.getString( 1436 + ( ( itemCount > 0 ) ? firstItem.key : 0 ) ), 95, 0 ) );
    }

    private void buildScreen22() {
        createBackground( 0, 1, 2, 4509928, 0 );
        setParams( 0, 0, 264224, false, 0 );
        allocValues( 12 );

        final Widget w0 = Widget.obtainFromPool();
        // Height comes from Layout.panelHeight, shared with the kind 62 result panel.
        w0.create( 23, 0, 30, 320, Layout.panelHeight, false );
        addChild( w0 );

        final Widget w1 = Widget.obtainFromPool();
        w1.create( 61, 78, 83, 165, 75, false );
        addChild( w1 );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 0, 320, 240, true );
        addChild( banner );
    }

    private void buildScreen23() {
        createBackground( 6, 7, 8, 2254472, 0 );
        allocValues( 12 );

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 62, 0, 30, 320, Layout.panelHeight, false );
        addChild( w0 );

        final Widget w1 = Widget.obtainFromPool();
        w1.create( 27, 0, 0, 320, 240, false );
        addChild( w1 );
    }

    private void buildScreen62() {
        createBackground( 6, 7, 8, 2254472, 0 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget banner = Widget.obtainFromPool();
        banner.create( 59, 0, 30, 320, Layout.panelHeight, true );
        addChild( banner );

        final Widget w1 = Widget.obtainFromPool();
        w1.create( 27, 0, 0, 320, 240, false );
        addChild( w1 );
    }

    /**
     * Centres the shared sprite on the widget: bounds 78, 83, 165, 75 give (78+82, 83+37) = (160,
     * 120). Looping is turned off so that playAnimation can reach the finished state.
     */
    private void buildScreen61() {
        createBackground( 9, 10, 11, 2254472, 0 );
        Widget.tileSet.setPosition( bounds[ 0 ] + ( bounds[ 2 ] >> 1 ), bounds[ 1 ] + ( bounds[ 3 ] >> 1 ) );
        Widget.tileSet.looping = false;
    }

    /**
     * No tiles at all, only a solid fill of colour 0.
     */
    private void buildScreen51() {
        createBackground( -1, -1, -1, 0, 0 );
    }

    /**
     * Two choices, with a kind 28 list and a kind 29 frame as sub-items; the slot text and unit
     * assignment run only when the list has a first node.
     */
    private void buildScreen3() {
        createBackground( 0, 1, 2, 4509928, 0 );
        itemCount = 2;
        setParams( 4112, 1032, 264224, true, 30 );

        final Widget portrait = Widget.obtainFromPool();
        portrait.create( 28, 8, 30, 105, 105, true );
        addChild( portrait );

        final Widget w0 = Widget.obtainFromPool();
        w0.create( 29, 8, 139, 304, 50, true );
        addChild( w0 );

        final Widget confirm = Widget.obtainFromPool();
        confirm.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( confirm );

        final Widget w1 = Widget.obtainFromPool();
        w1.create( 30, 0, 0, 320, 240, false );
        addChild( w1 );

        final Widget w2 = Widget.obtainFromPool();
        w2.create( 31, 80, Layout.boxWidth, 160, Layout.dialogHeight, false );
        addChild( w2 );

        addSubItem( portrait );
        addSubItem( w0 );

        if ( portrait.firstItem != null ) {
            w0.setTextSize( GameCanvas.measureText( GameCanvas.getString( 1389 + portrait.firstItem.key ), 244, 1 ) );
            GameCanvas.assignSlotUnit( portrait, w0 );
        }
    }

    private void buildScreen28() {
        createBackground( 6, 7, 8, 2254472, 0 );
        // Integer division sets how many text rows fit in 101 pixels: a font height of 20 would
        // give 5 rows.
        visibleRows = 101 / Layout.fontHeight;
        setParams( 16388, 258, 264224, false, 31 );
        GameCanvas.fillNodeList( 0, this, GameCanvas.partyLists[ 9 ] );
        this.setTextSize( GameCanvas.measureText( GameCanvas.getString( 1413 + ( ( itemCount > 0 ) ? firstItem.key : 0 ) ), 95, 0 ) );
    }

    private void buildScreen29() {
        createBackground( 9, 10, 11, 2254472, 0 );
        allocValues( 8 );
    }

    private void buildScreen30() {
        createBackground( 0, 1, 2, 16625779, 0 );
        setParams( 0, 0, 0, false, 0 );
        allocValues( 18 );
    }

    private void buildScreen31() {
        createBackground( 9, 10, 11, 2254472, 0 );
        allocValues( 16 );
    }

    /**
     * Resets GameCanvas.progress so the progress handler starts from 0.
     */
    private void buildScreen27() {
        final Widget overlay = Widget.obtainFromPool();
        createBackground( 0, 1, 2, 4509928, 0 );
        overlay.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( overlay );
        GameCanvas.progress = 0;
    }

    /**
     * Forces the widget visible and uses delay -1 as the filter for transferMatching. The second
     * child has its kind set directly without create, so it has no bounds and runs no builder.
     */
    private void buildScreen26() {
        createBackground( 0, 1, 2, 4509928, 0 );
        visible = true;
        setParams( 16388, 258, 264224, false, 28 );
        delay = -1;
        itemCount = GameCanvas.transferMatching( 7, delay );
        firstItem = GameCanvas.inventory.next;
        lastItem = firstItem;

        final Widget grid = Widget.obtainFromPool();
        grid.kind = 0;
        addChild( grid );

        final Widget button = Widget.obtainFromPool();
        button.create( 56, 90, Layout.centerY, 140, Layout.boxHeight, false );
        addChild( button );

        final Widget backdrop = Widget.obtainFromPool();
        backdrop.create( 59, 0, 0, 320, 240, true );
        addChild( backdrop );
    }
}
