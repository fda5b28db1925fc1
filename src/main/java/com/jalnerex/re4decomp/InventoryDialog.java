/*
 * Runs an in-game inventory dialog whose contents come from a JSON inventory snapshot and a JSON
 * world snapshot, and paints case, key item, map, document, exit and options pages onto a canvas.
 * Input callbacks change local cursor and menu state. Any change to the inventory itself goes
 * through submit, which sets pending and passes an action code to ActionHandler. Most input is
 * then ignored until setSnapshot delivers the new state, clears pending and re-anchors the
 * selection. Each draw pass re-registers the touch hotspots, so taps always match the current
 * picture. A secondary 6x12 board, the space, holds items outside the case; while it holds items,
 * leaving a page first asks for confirmation through requestLeave.
 */
package com.jalnerex.re4decomp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Case, key item, map, file, exit and options screens of the in-game inventory. */
public final class InventoryDialog extends GameScreenDialog {
    /**
     * Tab indexes, also handed to the art for backgrounds and headers. switchTab wraps values
     * modulo 5, so cycling covers KEYS through EXIT, and OPTIONS is entered only through
     * showOptions.
     */
    public static final int KEYS = 0;
    public static final int CASE = 1;
    public static final int MAP = 2;
    public static final int FILES = 3;
    public static final int EXIT = 4;
    public static final int OPTIONS = 5;
    /**
     * Action codes passed first to ActionHandler.onAction. They form a separate numbering from the
     * tab indexes, and submit is also called with bare codes 7 to 10 beside these.
     */
    public static final int EQUIP = 1;
    public static final int USE = 2;
    public static final int DISCARD = 3;
    public static final int MOVE = 4;
    public static final int COMBINE = 5;
    public static final int DETACH = 6;
    /**
     * Receives the action, the item slot and three extra integers. COMBINE puts the target slot in
     * a. Code 8 puts the drop column and row in a and b, and the rotation in c, with 4 added when
     * the drop is on the space board.
     */
    public interface ActionHandler { void onAction(int action, int slot, int a, int b, int c); }
    /**
     * Receives the id of the item to show in the examine window, or -1 to clear it.
     */
    public interface PreviewHandler { void onPreview(int id); }
    /**
     * confirm calls this only for option index 1 or 2; index 0 opens the local controls page
     * instead.
     */
    public interface OptionHandler { void onOption(int option); }
    /**
     * One inventory entry from the snapshot. A negative x or y keeps it off both boards, space
     * selects the 6x12 board instead of the case, and held marks the entry currently being moved.
     */
    private static final class Item {
        int slot,id,num,loaded,x,y,w,h,rotation,kind,commandType; boolean equipped,space,equippable,usable,held; int attachedTo=-1;
        int weaponId; String name, description;
        /**
         * True only for entries lying on the main case grid; entries on the space board and held
         * entries are excluded.
         */
        boolean inCase(){return x>=0&&y>=0&&!space&&!held;}
        boolean onBoard(){return x>=0&&y>=0&&!held;}
    }
    /**
     * A menu row: confirm runs its action while the menu is open.
     */
    private static final class Command { final String title; final Runnable action; Command(String t, Runnable a){title=t;action=a;} }
    private final Activity owner;
    private final ActionHandler handler;
    private final OptionHandler options;
    private final PreviewHandler preview;
    /**
     * Replaced as a whole by each valid snapshot, so Item references kept across a snapshot point
     * to stale entries.
     */
    private final ArrayList<Item> items=new ArrayList<>();
    private final ArrayList<Command> commands=new ArrayList<>();
    /**
     * selected and combineFrom hold item slots, with -1 meaning none. moveX, moveY and
     * moveRotation place the ghost of the held item, and moveRotation always stays within 0 to 3.
     */
    private int tab, selected=-1, columns=10, rows=6, pesetas, documentSelected, documentPage, commandSelected, optionSelected, combineFrom=-1, moveX, moveY, moveRotation;
    /**
     * pending is true from submit until the next snapshot arrives. activeSpace tells which board
     * the cursor and the occupancy grid refer to. moveSpace tells which board the ghost sits on.
     */
    private boolean examining, controls, pending, backendReady, pickupOrdering, moving, moveSpace, leavePrompt, discardConfirm, discardYes, exitOptions, mapItems=true, activeSpace, reading;
    /**
     * Cursor cell on the active board; it can rest on an empty cell, where selected becomes -1.
     */
    private int caseCursorX,caseCursorY,caseCommandType;
    private float mapPanX,mapPanZ;
    private float mapZoom=1f;
    /**
     * Recreated when a new world arrives or the map tab is entered, so the next BIN map draw
     * reinitialises it from the world camera.
     */
    private GameMapCamera mapCamera=new GameMapCamera();
    /**
     * Row rectangles from the last case command menu draw, kept so the discard prompt can be
     * anchored to the chosen row.
     */
    private RectF[] commandBounds=new RectF[0];
    private String message="";
    private StartupArt cockpitArt;
    /**
     * Offscreen target for the cockpit art; drawScreen copies only its 200x150 region starting at
     * 440,270.
     */
    private final Bitmap cockpitImage=Bitmap.createBitmap(640,480,Bitmap.Config.ARGB_8888);
    private final Canvas cockpitCanvas=new Canvas(cockpitImage);
    private JSONObject world=new JSONObject();
    private JSONArray files=new JSONArray();
    /**
     * Deferred action run by setSnapshot once the space board is empty and nothing is held.
     */
    private Runnable leaveAction;
    /**
     * BIN map triangles, sorted by mean height in ascending order, so later and higher triangles
     * paint over lower ones.
     */
    private final ArrayList<JSONObject> orderedMapModels=new ArrayList<>();
    /**
     * Scratch buffer for one projected triangle as three x,y pairs, reused for every triangle.
     */
    private final float[] mapProjected=new float[6];
    private final GameMenuArt art=new GameMenuArt(this::refreshScreen);
    /**
     * Stores the art source and redraws; the cockpit inset only appears once this has been set.
     */
    void setCockpitArt(StartupArt value){cockpitArt=value;refreshScreen();}

    /**
     * Clamps the start tab to 0..5, then parses the inventory before the world, so rebuildFiles in
     * setWorldSnapshot sees the parsed items.
     */
    public InventoryDialog(Activity owner, String snapshot, String worldJson, int start,
                            ActionHandler handler, OptionHandler options, PreviewHandler preview) {
        super(owner);
        this.owner=owner; this.handler=handler;this.options=options;this.preview=preview;tab=Math.max(KEYS,Math.min(OPTIONS,start));setSnapshot(snapshot);setWorldSnapshot(worldJson);
    }

    /**
     * Plays sound 30 only when opening on one of the first four tabs; exit and options open
     * without it.
     */
    @Override protected void onStart(){super.onStart();if(tab<=FILES)NativeBridge.menuSound(30);}
    /**
     * Locks the dialog to the case tab. The lock hides the tab hotspots, blocks switchTab, and
     * drops Equip and Use from the non-case command list.
     */
    void setPickupOrdering(){pickupOrdering=true;tab=CASE;selectFirst();refreshScreen();}

    /**
     * A null or empty string leaves the previous world in place, yet files are still rebuilt and
     * the screen redrawn. If parsing fails, world also stays unchanged and only message is set.
     */
    public void setWorldSnapshot(String json){
        // Only maps whose geometry is "BIN" fill orderedMapModels. Their models are sorted by
        // mapHeight so lower triangles are drawn first.
        try{if(json!=null&&!json.isEmpty()){world=new JSONObject(json);orderedMapModels.clear();mapCamera=new GameMapCamera();JSONObject map=world.optJSONObject("map");JSONArray paths=map==null?null:map.optJSONArray("paths");if(map!=null&&"BIN".equals(map.optString("geometry"))&&paths!=null){for(int i=0;i<paths.length();i++){JSONObject model=paths.optJSONObject(i);if(model!=null)orderedMapModels.add(model);}Collections.sort(orderedMapModels,(a,b)->Double.compare(mapHeight(a),mapHeight(b)));}
        // The world's files list replaces the current one only when present; rebuildFiles then
        // filters it against the carried items.
        JSONArray read=world.optJSONArray("files");if(read!=null)files=read;}
        }catch(JSONException error){message="Could not read map.";}rebuildFiles();refreshScreen();}
    /**
     * Validates the whole snapshot into a fresh list before touching any state, so a bad entry
     * rejects the snapshot rather than leaving a partial item list.
     */
    public void setSnapshot(String json) {
        try {
            JSONObject root=new JSONObject(json);
            // The format markers must match exactly, including a 6x12 space board. Any difference
            // rejects the snapshot through the catch block.
            if(root.optInt("casePuzzleVersion",0)!=1||!root.has("held")||
                    root.optInt("spaceWidth",0)!=6||root.optInt("spaceHeight",0)!=12)
                throw new JSONException("Inventory Java/native versions differ. Clean and rebuild Fix18.");
            int width=root.getInt("width"),height=root.getInt("height");
            // The case may be 1..15 columns by 1..8 rows; for example, a width of 16 is rejected.
            if(width<1||width>15||height<1||height>8)throw new JSONException("Invalid case size");
            JSONArray array=root.getJSONArray("items");if(array.length()>384)throw new JSONException("Too many items");
            ArrayList<Item> next=new ArrayList<>();
            for(int i=0;i<array.length();i++){
                JSONObject raw=array.getJSONObject(i);Item item=new Item();
                item.slot=raw.getInt("slot");item.id=raw.getInt("id");item.num=raw.getInt("num");item.loaded=raw.getInt("loaded");
                item.x=raw.getInt("x");item.y=raw.getInt("y");item.w=raw.getInt("w");item.h=raw.getInt("h");item.rotation=raw.getInt("rotation");
                item.kind=raw.getInt("kind");item.equipped=raw.getBoolean("equipped");item.name=raw.getString("name");item.space=raw.optBoolean("space",false);item.held=raw.optBoolean("held",false);item.commandType=raw.getInt("commandType");
                // weaponId falls back to the item id. Attached entries get a suffix on their
                // display name.
                item.weaponId=raw.optInt("weaponId",item.id);item.attachedTo=raw.optInt("attachedTo",-1);if(item.attachedTo>=0)item.name+=" (attached)";
                item.description=raw.optString("description","");
                // When the snapshot omits these flags, fixed item ids and kinds decide them; the
                // snapshot's own values always win.
                item.equippable=raw.optBoolean("equippable",item.id==33||item.id==35||item.id==44);
                item.usable=raw.optBoolean("usable",item.kind==6&&item.id!=25&&item.id!=28&&item.id!=168);
                // Only entries lying on a board are bounds-checked, against 6x12 for the space or
                // against the case size otherwise. Held and off-board entries pass unchecked.
                if(item.onBoard()&&!GameMenuNavigation.fits(item.space?6:width,item.space?12:height,item.x,item.y,item.w,item.h))throw new JSONException("Item is outside the case");
                next.add(item);
            }
            // Logs once each time the dialog goes from not ready to ready.
            if(!backendReady)Log.i("RE4Inventory","Original case commands 13/14; native puzzle v1; temporary board 6x12");
            backendReady=true;
            columns=width;rows=height;pesetas=root.getInt("pesetas");items.clear();items.addAll(next);message=root.optString("message","");
            pending=false;commands.clear();discardConfirm=false;
            // When the cursor was on the space board but the space has emptied and nothing is
            // held, the cursor returns to the top-left cell of the case.
            if(activeSpace&&!hasSpace()&&root.optInt("held",-1)<0){activeSpace=false;selected=-1;caseCursorX=caseCursorY=0;}
            // Keeps the previous selection when it is still visible on this tab and moves the case
            // cursor onto it; otherwise it picks the first visible item.
            if(!visible(find(selected)))selectFirst();else if(tab==CASE){Item current=find(selected);caseCursorX=current.x;caseCursorY=current.y;}
            // Moving mode is derived only from the snapshot's held slot, so a move starts and ends
            // when the backend reports it, not when a request is sent.
            int held=root.optInt("held",-1);Item heldItem=find(held);moving=heldItem!=null;
            // The ghost starts at the held item's stored place and rotation, on whichever board it
            // lies.
            if(moving){selected=held;moveX=heldItem.x;moveY=heldItem.y;moveRotation=heldItem.rotation;activeSpace=moveSpace=heldItem.space;}
            // Runs the deferred leave action once the space has emptied and nothing is held, and
            // returns at once without the rebuild and redraw below.
            if(leaveAction!=null&&!hasSpace()&&!moving){Runnable go=leaveAction;leaveAction=null;leavePrompt=false;go.run();return;}
            rebuildFiles();
            refreshScreen();
        } catch (JSONException error) {
            // Clears every item and marks the backend not ready. drawScreen then shows only the
            // error text, and confirm ignores input.
            backendReady=false;pending=false;moving=false;items.clear();commands.clear();message="Could not read inventory: "+error.getMessage();Log.e("RE4Inventory",message);refreshScreen();
        }
    }

    /**
     * Linear search by slot; returns null when no item carries that slot, as for -1.
     */
    private Item find(int slot) {
        for(Item item:items) if(item.slot==slot)return item;
        return null;
    }
    /**
     * On the case tab an item counts only if it lies on the board the cursor is on. On the keys
     * tab the navigation rules decide. Other tabs have no visible items, so selectFirst leaves -1
     * there.
     */
    private boolean visible(Item item){return item!=null&&(tab==CASE?item.onBoard()&&item.space==activeSpace:tab==KEYS&&GameMenuNavigation.keyOrTreasure(item.x,item.y,item.kind));}
    /**
     * Picks the first visible item in snapshot order and, on the case tab, puts the cursor on its
     * top-left cell.
     */
    private void selectFirst(){selected=-1;for(Item item:items)if(visible(item)){selected=item.slot;if(tab==CASE){caseCursorX=item.x;caseCursorY=item.y;}break;}}
    /**
     * Builds a row-major grid of occupying slots for the active board, with -1 for empty cells.
     * For example, a 2x1 item at 2,1 on a 10-column case fills cells 12 and 13.
     */
    private int[] caseOccupants(){int[] cells=new int[boardColumns()*boardRows()];Arrays.fill(cells,-1);for(Item item:items)if(item.onBoard()&&item.space==activeSpace)for(int y=item.y;y<item.y+item.h;y++)for(int x=item.x;x<item.x+item.w;x++)cells[y*boardColumns()+x]=item.slot;return cells;}
    /**
     * True when any non-held item lies on the space board; this drives the leave prompts and
     * puzzle drawing.
     */
    private boolean hasSpace(){for(Item item:items)if(item.space&&!item.held&&item.onBoard())return true;return false;}
    private int boardColumns(){return activeSpace?6:columns;}private int boardRows(){return activeSpace?12:rows;}private boolean puzzleVisible(){return moving||hasSpace();}    private float[] itemQuad(Item item){return item.space?layout.spaceQuad(columns,rows,item.x,item.y,item.w,item.h):layout.caseQuad(columns,rows,item.x,item.y,item.w,item.h);}
    /**
     * Opens the leave prompt with No preselected. Answering Yes submits code 10, and the stored
     * action later runs from setSnapshot.
     */
    private void requestLeave(Runnable action){leavePrompt=true;discardYes=false;leaveAction=action;NativeBridge.menuSound(42);refreshScreen();}

    /**
     * Produces one file entry per kind-10 item, in item order. It reuses the world entry with the
     * same id, or makes a stub holding only id and title. Entries without a matching item are
     * dropped.
     */
    private void rebuildFiles(){
        JSONArray next=new JSONArray();
        for(Item item:items)if(item.kind==10){JSONObject found=null;for(int i=0;i<files.length();i++){JSONObject file=files.optJSONObject(i);if(file!=null&&file.optInt("id",-1)==item.id){found=file;break;}}
            if(found==null){found=new JSONObject();try{found.put("id",item.id).put("title",item.name);}catch(JSONException ignored){}}
            next.put(found);}
        files=next;
        // Clamps the document cursor into range, or to 0 when the list is empty.
        documentSelected=Math.max(0,Math.min(Math.max(0,files.length()-1),documentSelected));
    }

    /**
     * Ignored while an action is pending, during pickup ordering or while moving. With items on
     * the space board it defers itself behind the leave prompt.
     */
    private void switchTab(int value) {
        if(pending||pickupOrdering||moving)return;
        // (value+5)%5 wraps, so -1 gives EXIT and 5 gives KEYS. It closes examine, reading and
        // menus, and returns the cursor to the case board.
        if(hasSpace()){requestLeave(()->switchTab(value));return;}activeSpace=false;preview.onPreview(-1);tab=(value+5)%5;examining=false;controls=false;reading=false;moving=false;if(tab==MAP)mapCamera=new GameMapCamera();                commands.clear();combineFrom=-1;discardConfirm=false;message="";
        selectFirst();NativeBridge.menuSound(10);if(tab<=FILES)NativeBridge.menuSound(30);refreshScreen();
    }

    /**
     * Allows only one outstanding action. It drops local modes and redraws before calling the
     * handler. pending stays set until setSnapshot clears it or fails.
     */
    private void submit(int type,int slot,int a,int b,int c){if(pending)return;pending=true;moving=false;combineFrom=-1;commands.clear();discardConfirm=false;message="";refreshScreen();handler.onAction(type,slot,a,b,c);}
    private void startMove() {
        // Only asks for a move with code 7; moving stays false until a snapshot reports the item
        // as held.
        if(!backendReady)return;Item item=find(selected);if(pending||item==null||!item.onBoard())return;submit(7,item.slot,0,0,0);
    }
    private void rotate(int direction) {
        // Without a move in progress it first requests one and returns. Rotation wraps through &3,
        // so 3+1 gives 0 and 0-1 gives 3.
        if(!moving)startMove();if(!moving)return;moveRotation=(moveRotation+direction)&3;clampMove();NativeBridge.menuSound(11);refreshScreen();
    }
    /**
     * Width and height swap when the ghost's rotation parity differs from the stored one. For
     * example, a 1x3 item stored at rotation 0 becomes 3 wide and 1 tall at rotation 1.
     */
    private int moveWidth(Item item){return (moveRotation&1)!=(item.rotation&1)?item.h:item.w;}
    private int moveHeight(Item item){return (moveRotation&1)!=(item.rotation&1)?item.w:item.h;}
    /**
     * Keeps the ghost inside the active board for its current rotated size.
     */
    private void clampMove(){Item item=find(selected);if(item==null)return;moveX=GameMenuNavigation.clampPosition(moveX,moveWidth(item),activeSpace?6:columns);moveY=GameMenuNavigation.clampPosition(moveY,moveHeight(item),activeSpace?12:rows);}
    /**
     * Valid only when the ghost lies inside its board and overlaps at most one other item on the
     * same board. The result only chooses the ghost's outline colour.
     */
    private boolean fitsMove(){Item item=find(selected);if(item==null)return false;int width=moveWidth(item),height=moveHeight(item);if(!GameMenuNavigation.fits(moveSpace?6:columns,moveSpace?12:rows,moveX,moveY,width,height))return false;
        int count=0;for(Item other:items)if(other.slot!=selected&&other.onBoard()&&other.space==moveSpace&&GameMenuNavigation.overlaps(moveX,moveY,width,height,other.x,other.y,other.w,other.h))count++;return count<=1;}
    /**
     * Records the source slot; the next confirm on an item then submits COMBINE with that item as
     * target.
     */
    private void startCombine(){Item item=find(selected);if(pending||item==null)return;combineFrom=item.slot;moving=false;commands.clear();message="";refreshScreen();}
    /**
     * Shows the item in the examine window through the preview callback; back clears it again.
     */
    private void examine(){Item item=find(selected);if(item==null)return;commands.clear();examining=true;NativeBridge.menuSound(26);preview.onPreview(item.id);refreshScreen();}
    /**
     * Rebuilds the menu with the first row selected. On the case tab the rows come from
     * CaseMenuRules for the item's command type; on other tabs they come from the item's flags.
     */
    private void openCommands() {
        Item item=find(selected);if(item==null||pending)return;commands.clear();commandSelected=0;
        // Action codes 0, 2, 3, 4, 5 and 6 map to rows; any other code adds no row, so commands
        // can be shorter than the drawn menu. Discard here keeps the menu, because drawCommands
        // anchors the prompt to its rows.
        if(tab==CASE){caseCommandType=item.commandType;for(int action:CaseMenuRules.actions(caseCommandType))if(action==0)commands.add(new Command("Equip",()->submit(EQUIP,item.slot,0,0,0)));else if(action==2)commands.add(new Command("Combine",this::startCombine));else if(action==3)commands.add(new Command("Remove",()->submit(DETACH,item.slot,0,0,0)));else if(action==4)commands.add(new Command("Use",()->submit(USE,item.slot,0,0,0)));else if(action==5)commands.add(new Command("Examine",this::examine));else if(action==6)commands.add(new Command("Discard",()->{discardConfirm=true;discardYes=false;NativeBridge.menuSound(42);refreshScreen();}));}
        else {
            if(item.equippable&&!pickupOrdering)commands.add(new Command("Equip",()->submit(EQUIP,item.slot,0,0,0)));
            if(item.usable&&!pickupOrdering)commands.add(new Command("Use",()->submit(USE,item.slot,0,0,0)));
            commands.add(new Command("Examine",this::examine));
            commands.add(new Command("Combine",this::startCombine));
            if(item.attachedTo>=0)commands.add(new Command("Remove",()->submit(DETACH,item.slot,0,0,0)));
            // Move and Discard appear only for items in the case grid, and Discard only for
            // unequipped ones. This Discard clears the menu first, since the non-case prompt is
            // drawn by drawDiscard.
            if(item.inCase()){commands.add(new Command("Move",this::startMove));if(!item.equipped)commands.add(new Command("Discard",()->{commands.clear();discardConfirm=true;discardYes=false;NativeBridge.menuSound(42);refreshScreen();}));}
        }
        NativeBridge.menuSound(4);refreshScreen();
    }

    /**
     * Handles prompts first, then the open menu, then examine or controls, then the tab itself.
     */
    @Override void confirm() {
        if(pending||!backendReady)return;
        // Yes submits code 10 and keeps leaveAction for setSnapshot; No drops the prompt and the
        // deferred action.
        if(leavePrompt){if(discardYes){leavePrompt=false;submit(10,-1,0,0,0);return;}leavePrompt=false;leaveAction=null;refreshScreen();return;}
        // Yes discards the selected item; No closes both the prompt and the command menu.
        if(discardConfirm){Item item=find(selected);if(discardYes&&item!=null)submit(DISCARD,item.slot,0,0,0);else{discardConfirm=false;commands.clear();refreshScreen();}return;}
        if(!commands.isEmpty()){commands.get(commandSelected).action.run();return;}
        if(examining||controls){back();return;}
        // While moving, the drop rotation carries 4 for the space board, so rotation 1 on the
        // space becomes 5. During a combine the selected item becomes the target; otherwise the
        // command menu opens.
        if(tab==CASE||tab==KEYS){Item item=find(selected);if(item==null)return;if(moving){submit(8,item.slot,moveX,moveY,moveRotation|(moveSpace?4:0));}else if(combineFrom>=0)submit(COMBINE,combineFrom,item.slot,0,0);else openCommands();}
        else if(tab==MAP){if(mapCamera.initialized()){mapCamera.toggle(SystemClock.uptimeMillis());}NativeBridge.menuSound(mapCamera.entire?5:4);refreshScreen();}
        else if(tab==FILES&&files.length()>0){reading=true;documentPage=0;refreshScreen();}
        else if(tab==EXIT){if(exitOptions)showOptions();else dismiss();}
        else if(tab==OPTIONS){
            // Index 0 shows the controls page locally; indexes 1 and 2 close the dialog before
            // notifying the handler.
            if(optionSelected==0){controls=true;refreshScreen();}else{dismiss();options.onOption(optionSelected);}}
    }

    /**
     * Unwinds one layer per press, in priority order. Leaving a combine reopens the source item's
     * menu, and a move in progress is cancelled with code 9. A zoomed-out map toggles back,
     * options return to the case tab, and otherwise the dialog closes.
     */
    @Override void back() {
        if(pending)return;if(leavePrompt){leavePrompt=false;leaveAction=null;refreshScreen();return;}if(examining){examining=false;preview.onPreview(-1);}else if(reading)reading=false;else if(controls)controls=false;
        else if(discardConfirm){discardConfirm=false;}else if(!commands.isEmpty())commands.clear();else if(combineFrom>=0){selected=combineFrom;combineFrom=-1;openCommands();return;}
        else if(moving){submit(9,selected,0,0,0);return;}else if(tab==MAP&&mapCamera.entire){mapCamera.toggle(SystemClock.uptimeMillis());NativeBridge.menuSound(4);refreshScreen();return;}else if(tab==OPTIONS){switchTab(CASE);return;}else{dismiss();return;}
        NativeBridge.menuSound(5);refreshScreen();
    }

    /**
     * Ignored while any prompt, menu or overlay is open. While moving on the case tab, X places
     * the item and the shoulder buttons rotate it. Otherwise they cycle tabs, and X starts a move
     * or toggles map item markers.
     */
    @Override void auxiliary(int keyCode){if(pending||leavePrompt||!commands.isEmpty()||discardConfirm||examining||controls)return;if(moving&&tab==CASE){if(keyCode==KeyEvent.KEYCODE_BUTTON_X)confirm();else if(keyCode==KeyEvent.KEYCODE_BUTTON_L1)rotate(-1);else if(keyCode==KeyEvent.KEYCODE_BUTTON_R1)rotate(1);return;}if(keyCode==KeyEvent.KEYCODE_BUTTON_SELECT)switchTab(tab+1);else if(keyCode==KeyEvent.KEYCODE_BUTTON_L1)switchTab(tab-1);else if(keyCode==KeyEvent.KEYCODE_BUTTON_R1)switchTab(tab+1);else if(keyCode==KeyEvent.KEYCODE_BUTTON_X){if(tab==CASE)startMove();else if(tab==MAP){mapItems=!mapItems;refreshScreen();}}}
    /**
     * Rotates while moving, zooms the map, or turns document pages. The page is clamped to
     * pageCount, falling back to the number of pages; with 3 pages, page 2 plus 1 stays at 2.
     */
    @Override void turnPage(int delta){if(tab==CASE&&moving){rotate(delta);return;}if(tab==MAP){mapCamera.zoom(delta);refreshScreen();return;}if(!reading)return;JSONObject file=files.optJSONObject(documentSelected);JSONArray pages=file==null?null:file.optJSONArray("pages");documentPage=Math.max(0,Math.min(Math.max(0,(file==null?0:file.optInt("pageCount",pages==null?0:pages.length()))-1),documentPage+delta));refreshScreen();}
    @Override boolean continuousPageInput(){return tab==MAP&&!examining&&!controls;}
    @Override boolean hardwareDrawing(){return tab==MAP&&!examining&&!controls;}
    /**
     * Right stick input reaches NativeBridge only while an item is being examined.
     */
    @Override void rightStick(float x,float z){if(examining)NativeBridge.input(0,0f,0f,x,z,0f,0f);}

    @Override void direction(int dx, int dy) {
        if(pending)return;
        // In either Yes/No prompt, left selects Yes and right selects No; vertical input is
        // ignored.
        if(discardConfirm||leavePrompt){if(dx!=0){discardYes=dx<0;NativeBridge.menuSound(10);refreshScreen();}return;}
        // Menu selection wraps, so with 3 rows moving up from row 0 lands on row 2.
        if(!commands.isEmpty()){if(dy!=0){commandSelected=(commandSelected+dy+commands.size())%commands.size();NativeBridge.menuSound(10);refreshScreen();}return;}
        if(examining||controls)return;
        if(reading){turnPage(dx!=0?dx:dy);return;}
        if(tab==FILES){documentSelected=Math.max(0,Math.min(Math.max(0,files.length()-1),documentSelected+(dy!=0?dy:dx)));refreshScreen();return;}
        // Option selection is clamped to the three rows 0..2 without wrapping.
        if(tab==OPTIONS){optionSelected=Math.max(0,Math.min(2,optionSelected+(dy!=0?dy:dx)));refreshScreen();return;}
        // Right or down highlights Options; left or up highlights Resume game.
        if(tab==EXIT){exitOptions=dx>0||dy>0;refreshScreen();return;}
        // Each step pans by 3% of the current camera distance, so panning feels the same at any
        // zoom.
        if(tab==MAP){mapCamera.pan(dx*mapCamera.position[2]*0.03,dy*mapCamera.position[2]*0.03);refreshScreen();return;}
        // Stepping past the side of a board moves the held item between the case and the temporary space.
        if(moving){int width=boardColumns()-moveWidth(find(selected));
            // width is the largest legal x for the ghost. Crossing it flips boards, shifts the
            // ghost 2 rows, rotates it if too wide, and places it at the near edge. On a 10-wide
            // case with a 2-wide item, moving right from x 8 leaves x 9 > 8, so the ghost lands at
            // x 0 on the space.
            if(dx!=0&&(moveX+dx<0||moveX+dx>width)){activeSpace=moveSpace=!activeSpace;moveY+=activeSpace?2:-2;Item heldItem=find(selected);if(moveWidth(heldItem)>boardColumns())moveRotation=(moveRotation+1)&3;moveX=dx>0?0:boardColumns()-moveWidth(heldItem);}else{moveX+=dx;moveY+=dy;}clampMove();NativeBridge.menuSound(10);refreshScreen();return;}
        // Moves the cursor over the occupancy grid with the navigation helper, which may jump
        // across the cells of one multi-cell item.
        if(tab==CASE){int index=caseCursorY*boardColumns()+caseCursorX;int[] occupants=caseOccupants();int next=GameMenuNavigation.caseCursor(occupants,boardColumns(),boardRows(),index,dx,dy);
            // When the cursor cannot move sideways and the space holds items, it jumps to the
            // other board. The row shifts by 2 and the cursor lands on the near edge column.
            if(next==index&&dx!=0&&hasSpace()){activeSpace=!activeSpace;caseCursorY=Math.max(0,Math.min(boardRows()-1,caseCursorY+(activeSpace?2:-2)));caseCursorX=dx>0?0:boardColumns()-1;occupants=caseOccupants();next=caseCursorY*boardColumns()+caseCursorX;}
            // Selecting an empty cell sets selected to -1, which makes drawCase outline the bare
            // cursor cell.
            caseCursorX=next%boardColumns();caseCursorY=next/boardColumns();selected=occupants[next];NativeBridge.menuSound(6);refreshScreen();return;}
        Item current=find(selected);if(current==null){selectFirst();refreshScreen();return;}
        Item next=null;
        // Keys are shown in two columns. Sideways input jumps to the other column at the same
        // index, clamped to its length. With 2 items there, index 4 becomes 1.
        if(tab==KEYS){ArrayList<Item> col=keyItems(keyColumn(current));int at=col.indexOf(current);if(dx!=0){col=keyItems(dx<0?0:1);}else at+=dy;at=Math.max(0,Math.min(col.size()-1,at));if(at>=0&&at<col.size())selected=col.get(at).slot;}
        else{double best=Double.MAX_VALUE;for(Item candidate:items)if(visible(candidate)&&candidate.slot!=selected){double ox=candidate.x+candidate.w*0.5-(current.x+current.w*0.5),oz=candidate.y+candidate.h*0.5-(current.y+current.h*0.5);if(ox*dx+oz*dy<=0.01)continue;double cross=Math.abs(oz*dx-ox*dy);double score=ox*ox+oz*oz+cross*cross*3.0;if(score<best){best=score;next=candidate;}}}
        if(next!=null)selected=next.slot;NativeBridge.menuSound(10);refreshScreen();
    }
    /**
     * Kinds 5 and 12 go in the right column; everything else goes in the left.
     */
    private int keyColumn(Item item){return item.kind==5||item.kind==12?1:0;}
    private ArrayList<Item> keyItems(int column){ArrayList<Item> result=new ArrayList<>();for(Item item:items)if(GameMenuNavigation.keyOrTreasure(item.x,item.y,item.kind)&&keyColumn(item)==column)result.add(item);return result;}

    /**
     * Closes without the pending, move or space checks that dismiss applies.
     */
    void abandon(){art.close();super.dismiss();}
    /**
     * While the activity is alive, closing waits for pending actions, cancels a move with code 9,
     * or asks first when the space holds items. A finishing or destroyed activity skips these
     * checks.
     */
    @Override public void dismiss(){if(!owner.isFinishing()&&!owner.isDestroyed()){if(pending)return;if(moving){submit(9,selected,0,0,0);return;}if(hasSpace()){requestLeave(this::dismiss);return;}}art.close();super.dismiss();}

    /**
     * Paints a single frame and registers hotspots as it goes. Prompts are drawn after the page,
     * so they sit on top.
     */
    @Override void drawScreen(Canvas c) {
        if(!backendReady){centered(c,message,layout.width*0.5f,layout.height*0.5f,14f,PAPER);return;}
        layout.puzzleActive=tab==CASE&&puzzleVisible();art.viewport(layout);int count=items.size();int[] ids=new int[count];for(int i=0;i<count;i++)ids[i]=items.get(i).id;
        // Paints black until the art for this case size, item ids and world is ready; the art's
        // callback triggers the redraw.
        if(!art.prepareInventory(columns,rows,ids,world)){c.drawColor(Color.BLACK);return;}
        art.background(c,paint,tab);if((tab!=CASE&&tab!=MAP)||examining||controls)art.frame(c,paint);
        // Tab hotspots exist only when changing tabs is allowed. index copies the loop variable
        // for the lambda.
        if(!pickupOrdering&&!leavePrompt&&!moving)for(int i=0;i<5;i++){float[] b=layout.tabBounds(i);int index=i;hotspot(new RectF(b[0],b[1],b[2],b[3]),()->switchTab(index));}
        if(examining)drawExamine(c);else if(controls)drawControls(c);else if(tab==CASE)drawCase(c);else if(tab==KEYS)drawKeys(c);else if(tab==MAP)drawMap(c);else if(tab==FILES)drawFiles(c);else if(tab==EXIT)drawExit(c);else drawOptions(c);
        if(!commands.isEmpty())drawCommands(c);
        if(discardConfirm)drawDiscard(c);if(leavePrompt)drawLeavePrompt(c);
        if(!examining&&!controls&&!reading&&tab!=OPTIONS)art.header(c,paint,tab,pesetas);
        // The cockpit inset replaces the puzzle area only when no space board is shown and no
        // full-page view is open.
        if(!puzzleVisible()&&cockpitArt!=null&&!examining&&!controls&&!reading&&tab!=OPTIONS){
            cockpitImage.eraseColor(Color.TRANSPARENT);cockpitArt.beginFrame(cockpitImage);
            cockpitArt.cockpit(cockpitCanvas,paint,NativeBridge.cockpitState(),false);
            // Restores full alpha and clears the colour filter and transfer mode on the shared
            // paint, so the bitmap copy draws unaltered.
            paint.setAlpha(255);paint.setColorFilter(null);paint.setXfermode(null);
            // Copies the 200x150 source region into the matching layout-scaled rectangle.
            c.drawBitmap(cockpitImage,new Rect(440,270,640,420),
                    new RectF(layout.right(440f),layout.bottom(270f),layout.right(640f),layout.bottom(420f)),paint);
        }
        if(!examining&&!controls&&!reading&&tab!=OPTIONS)refreshScreenOnAnimation();
    }
    /**
     * q holds four corners as interleaved x,y pairs, which are joined into a closed stroked path.
     * The paint is set back to fill afterwards.
     */
    private void outline(Canvas c,float[] q,int color,float width){Path p=new Path();p.moveTo(q[0],q[1]);for(int i=1;i<4;i++)p.lineTo(q[i*2],q[i*2+1]);p.close();paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(width);paint.setColor(color);c.drawPath(p,paint);paint.setStyle(Paint.Style.FILL);}
    /**
     * Returns the first equipped item's weapon id, or 0xffff when nothing is equipped.
     */
    private int equippedId(){for(Item item:items)if(item.equipped)return item.weaponId;return 0xffff;}

    private void drawCase(Canvas c){
        // When the space board is in use, it takes the place of the equipped weapon portrait.
        art.frame(c,paint);art.caseBoard(c,paint,columns,rows);if(!puzzleVisible())art.portrait(c,paint,equippedId());else art.spaceBoard(c,paint,columns,rows);
        // Draws columns+1 vertical and rows+1 horizontal case lines, plus 7 by 13 lines for the
        // space board when it is visible.
        paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(.6f);paint.setColor(Color.rgb(64,64,64));for(int x=0;x<=columns;x++){float[] a=layout.casePoint(columns,rows,x,0),b=layout.casePoint(columns,rows,x,rows);c.drawLine(a[0],a[1],b[0],b[1],paint);}for(int y=0;y<=rows;y++){float[] a=layout.casePoint(columns,rows,0,y),b=layout.casePoint(columns,rows,columns,y);c.drawLine(a[0],a[1],b[0],b[1],paint);}       if(puzzleVisible()){for(int i=0;i<=6;i++){float[] q=layout.spaceQuad(columns,rows,i,0,0,12);c.drawLine(q[0],q[1],q[6],q[7],paint);}for(int i=0;i<=12;i++){float[] q=layout.spaceQuad(columns,rows,0,i,6,0);c.drawLine(q[0],q[1],q[2],q[3],paint);}}
        // Each item draws on its own board with a count or loaded amount. The first tap on an item
        // selects it, and a second tap opens its menu. During a combine, the first tap already
        // confirms.
        for(Item item:items)if(item.onBoard()){float[] q=itemQuad(item);art.caseItem(c,paint,item.id,q,item.rotation);if(item.slot==selected||item.slot==combineFrom)outline(c,q,Color.rgb(112,112,64),2f);if(item.equipped)art.sourceTexture(c,paint,12,0,new RectF(q[0]-1f,q[1]-14f,q[0]+10f,q[1]));if(item.kind==1||item.num>1)art.number(c,paint,item.kind==1?item.loaded:item.num,q[4]-2f,q[5]-2f);if(!moving&&!leavePrompt&&commands.isEmpty()&&!discardConfirm)hotspot(q,()->{boolean already=selected==item.slot;selected=item.slot;activeSpace=item.space;caseCursorX=item.x;caseCursorY=item.y;if(already||combineFrom>=0)confirm();else refreshScreen();});}
        // An empty selected cell gets a one-cell outline. A moving ghost is outlined red when
        // fitsMove rejects its position.
        Item selectedItem=find(selected);if(!moving&&selectedItem==null){outline(c,activeSpace?layout.spaceQuad(columns,rows,caseCursorX,caseCursorY,1,1):layout.caseQuad(columns,rows,caseCursorX,caseCursorY,1,1),Color.rgb(112,112,64),2f);}if(moving&&selectedItem!=null){float[] q=moveSpace?layout.spaceQuad(columns,rows,moveX,moveY,moveWidth(selectedItem),moveHeight(selectedItem)):layout.caseQuad(columns,rows,moveX,moveY,moveWidth(selectedItem),moveHeight(selectedItem));art.caseItem(c,paint,selectedItem.id,q,moveRotation);outline(c,q,fitsMove()?Color.rgb(112,112,64):Color.rgb(180,60,40),2.5f);}
        art.caseHud(c,paint);Item item=find(selected);if(item!=null&&!art.itemName(c,paint,item.id,new RectF(34,layout.bottom(358),layout.right(415),layout.bottom(382)),false))text(c,item.name,34,layout.bottom(378),18,PAPER);
    }
    /**
     * Taps test the space board first when it is visible. A tap moves the ghost there while
     * moving, or otherwise moves the cursor and selects the occupant.
     */
    @Override void touchBackground(float x,float y){if(pending||tab!=CASE||leavePrompt||!commands.isEmpty()||examining)return;int[] cell=puzzleVisible()?layout.spaceCell(columns,rows,x,y):null;boolean spaceSide=cell!=null;if(cell==null)cell=layout.caseCell(columns,rows,x,y);if(cell==null)return;if(moving){moveSpace=spaceSide;activeSpace=spaceSide;moveX=cell[0];moveY=cell[1];if(moveWidth(find(selected))>boardColumns())moveRotation=(moveRotation+1)&3;clampMove();}else{activeSpace=spaceSide;caseCursorX=cell[0];caseCursorY=cell[1];selected=caseOccupants()[caseCursorY*boardColumns()+caseCursorX];}refreshScreen();}

    private void drawKeys(Canvas c){
        art.keyCaptions(c,paint);int visible=layout.listRows(143,layout.bottom(385),34,32);
        // Scrolls each column so the selection sits near the middle. For example, with 6 rows, 10
        // items and the selection at 8, rows 4 to 9 are shown.
        for(int column=0;column<2;column++){ArrayList<Item> list=keyItems(column);int at=0;for(int i=0;i<list.size();i++)if(list.get(i).slot==selected)at=i;int start=Math.max(0,Math.min(Math.max(0,list.size()-visible),at-visible/2));float x=layout.keyColumnLeft(column),w=layout.keyColumnWidth();
            if(!list.isEmpty())for(int i=start;i<list.size()&&i<start+visible;i++){Item item=list.get(i);float y=143+(i-start)*34f;RectF band=new RectF(x,y,x+w,y+31);if(item.slot==selected)art.listSelection(c,paint,band);art.item(c,paint,item.id,new RectF(x+4,y+1,x+44,y+30),0);if(!art.itemName(c,paint,item.id,new RectF(x+50,y+6,x+w-53,y+25),false))text(c,shorten(item.name,w-103,13),x+50,y+21,13,PAPER);if(item.num>1)art.number(c,paint,item.num,x+w-9,y+21);hotspot(band,()->{boolean already=selected==item.slot;selected=item.slot;if(already||combineFrom>=0)confirm();else refreshScreen();});}
        }
        Item item=find(selected);if(item!=null&&!art.itemName(c,paint,item.id,new RectF(29,layout.bottom(389),layout.width-27,layout.bottom(415)),false))text(c,shorten(item.name,layout.width-56,17),29,layout.bottom(411),17,PAPER);
    }

    /**
     * The first rectangle returned is Yes; tapping either answer sets the choice and confirms.
     */
    private void drawLeavePrompt(Canvas c){RectF[] bounds=art.caseLeaveMessage(c,paint,discardYes);for(int i=0;i<bounds.length;i++){final int id=i;hotspot(bounds[i],()->{discardYes=id==0;confirm();});}}
    private void drawCommands(Canvas c) {
        // The case menu is clamped on screen. It opens below items in the top half and above the
        // others. Row hotspots are limited to the smaller of the drawn and built row counts.
        if(tab==CASE){Item item=find(selected);if(item==null)return;float[] q=itemQuad(item);float anchorX=item.space?Math.max(100,Math.min(layout.width-90,q[0])):Math.min(layout.width-242,Math.max(12,q[2]));float anchorY=item.y<rows/2?q[5]:q[1]-CaseMenuRules.height(caseCommandType);anchorY=Math.max(110,Math.min(layout.bottom(375)-CaseMenuRules.height(caseCommandType),anchorY));commandBounds=art.caseCommands(c,paint,caseCommandType,commandSelected,anchorX,anchorY,item.space);for(int i=0;!discardConfirm&&i<commandBounds.length&&i<commands.size();i++){final int id=i;hotspot(commandBounds[i],()->{commandSelected=id;confirm();});}
            // The case discard prompt is drawn beside the selected menu row and replaces that
            // row's hotspots.
            if(discardConfirm&&commandBounds.length>0){RectF anchor=commandBounds[Math.min(commandSelected,commandBounds.length-1)];RectF[] bounds=art.caseDiscard(c,paint,discardYes,anchor.left,anchor.top,item.space);for(int i=0;i<bounds.length;i++){final int id=i;hotspot(bounds[i],()->{discardYes=id==0;confirm();});}}
            return;}
        // The panel grows by 35 pixels per row; each row runs its command on tap through confirm.
        RectF panel=centeredBounds(199,128,441,144+commands.size()*35);panel(c,panel,false);for(int i=0;i<commands.size();i++){float y=137+i*35;String label=commands.get(i).title;RectF band=centeredBounds(209,y,431,y+31);final int id=i;button(c,label,band,i==commandSelected,true,()->{commandSelected=id;confirm();});}
    }

    private void drawDiscard(Canvas c) {
        // Skipped on the case tab, where drawCommands draws the prompt instead.
        if(tab==CASE)return;RectF panel=centeredBounds(128,168,512,321);panel(c,panel,false);centered(c,"Discard this item?",layout.centerX(),201+layout.extraY*0.5f,21,PAPER);Item item=find(selected);if(item!=null&&!art.itemName(c,paint,item.id,centeredBounds(148,217,492,243),true))centered(c,shorten(item.name,345,15),layout.centerX(),235+layout.extraY*0.5f,15,GOLD);
        button(c,"Yes",centeredBounds(158,263,306,303),discardYes,true,()->{discardYes=true;confirm();});button(c,"No",centeredBounds(334,263,482,303),!discardYes,true,()->{discardYes=false;confirm();});
    }

    private void drawExamine(Canvas c){
        // The examine window frames the preview model, with the item name drawn by the art or as
        // plain text.
        Item item=find(selected);if(item==null)return;float[] b=layout.modelBounds();modelWindow(c,new RectF(b[0],b[1],b[2],b[3]));if(!art.itemName(c,paint,item.id,new RectF(45,layout.bottom(377),layout.width-45,layout.bottom(403)),true))centered(c,item.name,layout.centerX(),layout.bottom(397),22,PAPER);
    }

    /**
     * BIN maps are drawn as perspective triangles through mapCamera. Other maps are drawn as flat
     * paths scaled to fit the frame. Both share the marks, player and clipping steps.
     */
    private void drawMap(Canvas c){
        JSONObject map=world.optJSONObject("map");RectF frame=new RectF(27,143,layout.width-27,layout.bottom(383));if(map==null){art.frame(c,paint);return;}JSONArray paths=map.optJSONArray("paths");boolean bin="BIN".equals(map.optString("geometry"));
        // A BIN viewport gives centre and size, widened by the layout's extra width and height.
        JSONArray binViewport=map.optJSONArray("viewport");if(bin&&binViewport!=null){float mx=(float)binViewport.optDouble(0)+layout.extraX*0.5f,my=(float)binViewport.optDouble(1)+layout.extraY*0.5f,mw=(float)binViewport.optDouble(2)+layout.extraX,mh=(float)binViewport.optDouble(3)+layout.extraY;frame=new RectF(mx-mw*0.5f,my-mh*0.5f,mx+mw*0.5f,my+mh*0.5f);}
        // Non-BIN bounds cover every finite point. A paths entry may be an object with points or a
        // bare point array.
        double minX=Double.POSITIVE_INFINITY,maxX=Double.NEGATIVE_INFINITY,minZ=Double.POSITIVE_INFINITY,maxZ=Double.NEGATIVE_INFINITY;if(!bin&&paths!=null)for(int i=0;i<paths.length();i++){JSONObject model=paths.optJSONObject(i);JSONArray geometry=model==null?paths.optJSONArray(i):model.optJSONArray("points");if(geometry==null)continue;for(int j=0;j<geometry.length();j++){JSONArray point=geometry.optJSONArray(j);if(point==null||point.length()<2)continue;double x=point.optDouble(0),z=point.optDouble(1);if(Double.isNaN(x)||Double.isInfinite(x)||Double.isNaN(z)||Double.isInfinite(z))continue;minX=Math.min(minX,x);maxX=Math.max(maxX,x);minZ=Math.min(minZ,z);maxZ=Math.max(maxZ,z);}}
        // Without usable points, the bounds come from the map's minX..maxZ keys, defaulting to
        // 0..1.
        if(minX==Double.POSITIVE_INFINITY){minX=map.optDouble("minX",0);maxX=map.optDouble("maxX",1);minZ=map.optDouble("minZ",0);maxZ=map.optDouble("maxZ",1);}
        // The flat scale fits the span inside the frame less 28 pixels. A 500x240 frame with a
        // 1000 by 400 span gives min(0.472, 0.53) = 0.472. Projection derives from a 55 degree
        // default field of view; BIN maps replace the scale with projection divided by camera
        // distance and redraw every 33 ms while the camera animates.
        double worldSpanX=Math.max(1,maxX-minX),worldSpanZ=Math.max(1,maxZ-minZ);float scale=(float)Math.min((frame.width()-28)/worldSpanX,(frame.height()-28)/worldSpanZ)*mapZoom;double ox=(minX+maxX)*0.5,oz=(minZ+maxZ)*0.5;JSONArray camera=map.optJSONArray("camera");double projection=frame.height()/(Math.tan(Math.toRadians(55.0)*0.5)*2.0);double cameraDistance;if(bin&&camera!=null){double ex=camera.optDouble(0),ey=camera.optDouble(1),ez=camera.optDouble(2);projection=frame.height()/(Math.tan(Math.toRadians(camera.optDouble(3,55.0))*0.5)*2.0);if(!mapCamera.initialized()){JSONArray focus=map.optJSONArray("focus"),limits=map.optJSONArray("zoomLimits");mapCamera.reset(new double[]{ex,ey,ez},focus==null?new double[]{ex,ey,ez}:new double[]{focus.optDouble(0),focus.optDouble(1),focus.optDouble(2)},limits==null?4000.0/Math.tan(Math.toRadians(55.0)*0.5):limits.optDouble(0),SystemClock.uptimeMillis());}if(mapCamera.advance(SystemClock.uptimeMillis()))refreshScreenAfter(33);ox=mapCamera.position[0];oz=mapCamera.position[1];cameraDistance=mapCamera.position[2];scale=(float)(projection/cameraDistance);}else cameraDistance=10000;
        // With source "original", the marker comes from the map's player array and needs
        // markerValid. Otherwise it comes from world.player. Pan offsets are screen units, so they
        // are divided by scale.
        JSONArray player=map.optJSONArray("player");boolean original="original".equals(map.optString("source"));JSONObject modelPlayer=world.optJSONObject("player");boolean hasPlayer=original?map.optBoolean("markerValid",false)&&player!=null:modelPlayer!=null;double playerX=original&&player!=null?player.optDouble(0):modelPlayer==null?ox:modelPlayer.optDouble("x",ox),playerZ=original&&player!=null?player.optDouble(1):modelPlayer==null?oz:modelPlayer.optDouble("z",oz),playerAngle=original&&player!=null?player.optDouble(2):modelPlayer==null?0:modelPlayer.optDouble("yaw",0);if(!bin&&mapZoom>1&&hasPlayer){ox=playerX;oz=playerZ;}ox+=mapPanX/scale;oz+=mapPanZ/scale;
        // Clips to both the frame and a fixed page area, then moves the origin to the frame
        // centre.
        int save=c.save();c.clipRect(frame);c.clipRect(27,110,layout.width-27,layout.height-91);c.translate(frame.centerX(),frame.centerY());
        // Finds the path range of the room flagged current, used to highlight its floors.
        int roomFirstPath=-1,roomPathCount=0;JSONArray rooms=map.optJSONArray("rooms");if(rooms!=null)for(int i=0;i<rooms.length();i++){JSONObject room=rooms.optJSONObject(i);if(room!=null&&room.optBoolean("current",false)){roomFirstPath=Math.max(-1,room.optInt("firstPath",-1));roomPathCount=Math.max(0,room.optInt("pathCount",0));break;}}
        // A BIN model draws only with exactly three points, each more than 1 unit in front of the
        // camera. Points project as offset times projection over depth: 200 at depth 1000 with
        // projection 500 lands 100 pixels out. Flat floors or untyped shapes are filled, and other
        // paths are stroked.
        int pathCount=bin?orderedMapModels.size():paths==null?0:paths.length();for(int i=0;i<pathCount;i++){JSONObject model=bin?orderedMapModels.get(i):paths.optJSONObject(i);JSONArray geometry=model==null?paths.optJSONArray(i):model.optJSONArray("points");if(geometry==null||geometry.length()<2)continue;if(bin){float[] p=mapProjected;boolean visible=geometry.length()==3;for(int j=0;j<3&&visible;j++){JSONArray point=geometry.optJSONArray(j);if(point==null){visible=false;break;}double depth=cameraDistance-point.optDouble(2,0);if(depth<=1){visible=false;break;}p[j*2]=(float)((point.optDouble(0)-ox)*projection/depth);p[j*2+1]=(float)((point.optDouble(1)-oz)*projection/depth);}if(visible)art.mapTriangle(c,paint,model,p);continue;}Path path=new Path();boolean first=true;for(int j=0;j<geometry.length();j++){JSONArray point=geometry.optJSONArray(j);if(point==null||point.length()<2)continue;float x=(float)(point.optDouble(0)-ox)*scale,z=(float)(point.optDouble(1)-oz)*scale;if(first){path.moveTo(x,z);first=false;}else path.lineTo(x,z);}boolean filled=model==null||"floor".equals(model.optString("kind"));if(filled)path.close();paint.setStyle(filled?Paint.Style.FILL:Paint.Style.STROKE);paint.setStrokeWidth(1.1f);boolean current=roomFirstPath>=0&&i>=roomFirstPath&&i-roomFirstPath<roomPathCount;paint.setColor(filled?(current?Color.rgb(109,96,63):Color.rgb(60,68,55)):Color.rgb(147,153,127));c.drawPath(path,paint);}
        mapMarks(c,map.optJSONArray("doors"),ox,oz,scale,Color.rgb(128,170,211),4f);mapMarks(c,map.optJSONArray("ladders"),ox,oz,scale,GOLD,3f);if(mapItems)mapMarks(c,map.optJSONArray("items"),ox,oz,scale,Color.rgb(160,190,117),3f);
        // BIN maps use the marker's fourth value as its height for depth. Flat maps draw a rotated
        // arrow at the scaled position.
        if(hasPlayer){float mx=(float)(playerX-ox)*scale,mz=(float)(playerZ-oz)*scale;if(bin){double depth=cameraDistance-(player==null?0:player.optDouble(3,0));if(depth>1)art.mapPlayer(c,paint,(float)((playerX-ox)*projection/depth),(float)((playerZ-oz)*projection/depth),(float)playerAngle);}else{int arrowSave=c.save();c.translate(mx,mz);c.rotate(-(float)Math.toDegrees(playerAngle));Path marker=new Path();marker.moveTo(0,8);marker.lineTo(-5,-5);marker.lineTo(0,-2);marker.lineTo(5,-5);marker.close();paint.setStyle(Paint.Style.FILL);paint.setColor(Color.rgb(221,85,65));c.drawPath(marker,paint);c.restoreToCount(arrowSave);}        }
        // The goal mark is drawn only when it lies more than 1 unit in front of the camera.
        if(bin){JSONArray goal=map.optJSONArray("goal");if(goal!=null&&cameraDistance-goal.optDouble(2)>1){double depth=cameraDistance-goal.optDouble(2);art.mapGoal(c,paint,(float)((goal.optDouble(0)-ox)*projection/depth),(float)((goal.optDouble(1)-oz)*projection/depth));}}
        c.restoreToCount(save);if(bin){art.frame(c,paint);art.mapFrame(c,paint,map.optInt("stage"),mapCamera.entire);}
    }

    /**
     * Mean of each point's third coordinate, with missing values counted as 0; a model without
     * points sorts as height 0.
     */
    private static double mapHeight(JSONObject model){JSONArray points=model.optJSONArray("points");if(points==null)return 0;double sum=0;for(int i=0;i<points.length();i++){JSONArray point=points.optJSONArray(i);if(point!=null)sum+=point.optDouble(2,0)/points.length();}return sum;}

    private boolean hasMarks(JSONObject map,String name){JSONArray marks=map.optJSONArray(name);return marks!=null&&marks.length()>0;}
    /**
     * Draws each mark as a circle at its x,z offset from the view centre times scale.
     */
    private void mapMarks(Canvas c,JSONArray marks,double ox,double oz,float scale,int color,float radius){if(marks==null)return;paint.setStyle(Paint.Style.FILL);paint.setColor(color);for(int i=0;i<marks.length();i++){JSONObject mark=marks.optJSONObject(i);if(mark!=null)c.drawCircle((float)(mark.optDouble("x",0)-ox)*scale,(float)(mark.optDouble("z",0)-oz)*scale,radius,paint);}}
    private void drawFiles(Canvas c){
        if(files.length()==0)return;if(reading){JSONObject file=files.optJSONObject(documentSelected);if(file==null)return;if(!art.itemName(c,paint,file.optInt("id",-1),new RectF(37,83,layout.width-37,110),true))centered(c,file.optString("title","Document"),layout.centerX(),105,20,PAPER);JSONArray pages=file.optJSONArray("pages");int pageCount=file.optInt("pageCount",pages==null?0:pages.length());panel(c,new RectF(37,122,layout.width-37,layout.bottom(404)),false);
            // The page is clamped before drawing. Art pages are preferred, and the page text is
            // the fallback. The counter shows 1-based page numbers.
            if(pageCount>0){documentPage=Math.max(0,Math.min(pageCount-1,documentPage));if(!art.filePage(c,paint,file.optInt("id"),documentPage,new RectF(43,128,layout.width-43,layout.bottom(398)))&&pages!=null&&documentPage<pages.length())paragraph(c,pages.optString(documentPage,""),54,148,layout.width-108,16,layout.bottom(385),PAPER);    rightText(c,(documentPage+1)+" / "+pageCount,layout.width-40,layout.bottom(414),12,GOLD);}return;}
        // Scrolls the list so the selected document sits near the middle, using 39-pixel rows.
        int visible=layout.listRows(143,layout.bottom(385),39,32);int first=Math.max(0,Math.min(Math.max(0,files.length()-visible),documentSelected-visible/2));
        for(int index=first;index<files.length()&&index<first+visible;index++){JSONObject file=files.optJSONObject(index);if(file==null)continue;float y=143+(index-first)*39;RectF band=new RectF(30,y,layout.width-30,y+35);if(index==documentSelected)art.listSelection(c,paint,band);if(!art.itemName(c,paint,file.optInt("id",-1),new RectF(48,y+5,layout.width-48,y+30),false))text(c,shorten(file.optString("title","Document"),layout.width-96,15),48,y+23,15,PAPER);final int id=index;hotspot(band,()->{documentSelected=id;confirm();});}
    }

    /**
     * Same guards as switchTab, then enters OPTIONS directly, the only way to reach that tab.
     */
    private void showOptions(){if(pending||moving)return;if(hasSpace()){requestLeave(this::showOptions);return;}activeSpace=false;preview.onPreview(-1);tab=OPTIONS;moving=false;reading=false;examining=false;commands.clear();discardConfirm=false;combineFrom=-1;refreshScreen();}
    /**
     * Tapping Resume closes the dialog, and tapping Options opens the options page. Directional
     * input only changes the highlight.
     */
    private void drawExit(Canvas c){button(c,"Resume game",centeredBounds(144,194,496,244),!exitOptions,true,this::dismiss);button(c,"Options",centeredBounds(144,268,496,318),exitOptions,true,this::showOptions);}
    private void drawOptions(Canvas c){String[] labels={"Controls","Tests and diagnostics","Back to room selection"};
        for(int i=0;i<labels.length;i++){float y=144+i*62;final int id=i;button(c,labels[i],centeredBounds(136,y,504,y+47),i==optionSelected,true,()->{optionSelected=id;confirm();});}    }

    private void drawControls(Canvas c){String[] lines={"Left stick   Move / Turn","Right stick   Look / Aim","L2 / LT   Aim handgun / shotgun","L1 / LB   Draw knife","R2 / RT   Fire / Knife attack","A / Cross   Action / Pick up item","B / Circle   Run / Cancel","Y / Triangle   Case","Start   In-game menu","View / Select   Map"};for(int i=0;i<lines.length;i++)text(c,lines[i],58+layout.extraX*0.5f,112+layout.extraY*0.5f+i*28,17,PAPER);}

    /**
     * Reports a 360-unit source height starting at 60 to the base dialog's layout.
     */
    @Override float sourceHeight(){return 360f;}
    @Override float sourceTop(){return 60f;}
}
