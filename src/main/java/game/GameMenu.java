package game;

import java.util.Vector;

import app.ui.GameUtils;
import app.ui.KeyMapper;
import app.ui.ScreenRegions;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import level.AnimData;

/**
 * GameMenu — 系统菜单
 */
public final class GameMenu {
    // --- 主状态 ---
    public byte state;
    
    // --- 子状态 ---
    public byte subState; // 1:属性, 6:部位选择, 7:装备候选
    
    // --- 公共数据 ---
    public Actor[] party; 
    /**
     * Index into party of the actor shown on the status, skill and equipment screens; the left and
     * right arrows appear only while it has room to move in that direction.
     */
    public byte partyIndex;
    /**
     * Row of the highlighted skill; states 4 and 5 also use it to index skillList, so it must stay
     * below that array's length.
     */
    public byte selectedSkill;
    /**
     * Counts render calls, not time: state 4 takes one off per frame while the message is visible,
     * then hides and clears the message when it reaches zero.
     */
    public short messageTimer = 40;
    public boolean messageVisible = true;
    /**
     * Bottom-line notice for the skill screen; it is drawn only while non-null and non-empty.
     */
    public String message = null;

    // --- 绘图资源 ---
    private Image cursorImage;
    /**
     * Both tab strips are loaded from the same image, so menuKind 1 and 2 currently draw the same
     * cells.
     */
    private Image cursorImageA;
    private Image cursorImageB;
    private Image coinImage;
    private Image skillIcon;
    private Image equipIcon;
    private Image paramsImage;
    private Image arrowImage;
    private Image loadingImage;
    private Image saveBarImage;
    /**
     * Index 0 is drawn as the up marker and index 1 as the down marker on the help screen;
     * releaseResources sets the array to null.
     */
    Image[] scrollArrows;
    private Image addDelIcon;
    
    // 数字图片
    private Image whiteNumbers;
    /**
     * The red and blue digit strips are used only on the equipment comparison, red for losses and
     * blue for gains.
     */
    private Image redNumbers;
    private Image blueNumbers;
    
    // --- 渲染与动画 ---
    private byte cursorBlink;
    
    // --- 布局参数 ---
    private short listX, listY, listWidth, listHeight;
    /**
     * Viewport of the candidate equipment box in state 8, substate 7; subListScroll is its own
     * scroll offset, kept apart from listScroll so the slot list keeps its position.
     */
    private short subListX, subListY, subListWidth, subListHeight;
    /**
     * Vertical offset given to translate for the active list. It changes only in whole multiples
     * of GameUtils.lineHeight from zero, so listScroll<0 means rows are hidden above the box.
     */
    private short listScroll, subListScroll;
    /**
     * Clip saved before a list narrows it and restored afterwards, so arrows, footers and dialogs
     * drawn later are not cut to the list box.
     */
    private short savedClipX, savedClipY, savedClipWidth, savedClipHeight;
    /**
     * Set by initLayout to how many skill columns of columnWidth fit across the screen; state 14
     * lays skills out in this grid.
     */
    public byte columnCount = 1;    //技能表格列数
    /**
     * Like columnCount but for the skill catalogue of state 16, computed from columnWidthB.
     */
    public byte listColumns = 1;
    
    // --- 加载状态 ---
    private boolean ready;

    /**
     * Starts on the top bar (state 1, menuKind 1, first tab), builds the navigation table and
     * loads the digit strips, cursors and stat icons; ready stays false until initLayout runs.
     */
    public GameMenu() {
        menuKind = 1;
        cursorIndex = 1;
        state = 1;
        ready = false;
        menuTable = null;
        menuTable = new byte[16][];
        // Each row holds three bytes: a state, a key code (8 or KeyMapper.keyUp) and another
        // state. moveForward queries the table with 8 and moveBack with keyUp. For example, the
        // row {3, 8, 4} pairs state 3 and key 8 with state 4.
        menuTable[0] = new byte[]{2, KeyMapper.keyUp, 1};
        menuTable[1] = new byte[]{3, 8, 4};
        menuTable[2] = new byte[]{4, 8, 5};
        menuTable[3] = new byte[]{5, 8, 1};
        menuTable[4] = new byte[]{5, KeyMapper.keyUp, 4};
        menuTable[5] = new byte[]{4, KeyMapper.keyUp, 3};
        menuTable[6] = new byte[]{3, KeyMapper.keyUp, 1};
        menuTable[7] = new byte[]{6, 8, 7};
        menuTable[8] = new byte[]{7, 8, 1};
        menuTable[9] = new byte[]{7, KeyMapper.keyUp, 6};
        menuTable[10] = new byte[]{6, KeyMapper.keyUp, 1};
        menuTable[11] = new byte[]{8, KeyMapper.keyUp, 1};
        menuTable[12] = new byte[]{9, KeyMapper.keyUp, 1};
        menuTable[13] = new byte[]{10, KeyMapper.keyUp, 1};
        menuTable[14] = new byte[]{12, 8, 14};
        menuTable[15] = new byte[]{14, KeyMapper.keyUp, 12};
        // Region mode 2 goes with the top bar (menuKind 1) and mode 3 with sub-screens;
        // moveForward and moveBack keep that pairing.
        ScreenRegions.setMode(2);

        whiteNumbers = GameUtils.loadImage("/sys/white_number_s.png");
        redNumbers = GameUtils.loadImage("/sys/red_number_s.png");
        blueNumbers = GameUtils.loadImage("/sys/blue_number_s.png");
        if (cursorImage == null) {
            cursorImage = GameUtils.loadImage("/sys/cloudCursor.ps");
        }
        GameUtils.loadImage("/sys/info_command_menu.ps");
        cursorImageA = GameUtils.loadImage("/sys/info_command_select.png");
        cursorImageB = GameUtils.loadImage("/sys/info_command_select.png");
        levelIcon = GameUtils.loadImage("/sys/lv.png");
        hpIcon = GameUtils.loadImage("/sys/hp.png");
        mpIcon = GameUtils.loadImage("/sys/mp.png");
        expIcon = GameUtils.loadImage("/sys/exp.png");
        skillIcon = GameUtils.loadImage("/sys/skill_icon.png");
        equipIcon = GameUtils.loadImage("/sys/equip_icon.png");
        arrowImage = GameUtils.loadImage("/sys/arrow.ps");
        addDelIcon = GameUtils.loadImage("/sys/adddel.ps");
    }

    /**
     * Paints one frame: the black background with the mirrored loading art, the overlay animation,
     * the tab strip for states 1 to 10, and then, once ready, the screen chosen by state. Most
     * branches return early, so nothing after a branch runs for that state.
     */
    public final void render(Graphics g) {
        // A hidden menu draws nothing and does not advance the blink, the message timer or the
        // save icon timer.
        if (!visible) return;

        MainCanvas core = MainCanvas.instance;

        // cursorBlink swaps between 0 and 3 whenever the canvas frame counter is a multiple of 4;
        // cursors and arrows add it to x or y to bob by three pixels.
        if (core.frameCounter%4==0){  //光标闪烁
        	if(cursorBlink == 0)cursorBlink = 3;
        	else cursorBlink = 0;
        }
        
        
        //加载中的图片背景
        g.setColor(0x0);
        // Clears the full screen to black, then draws the loading art twice: its left copy ends at
        // the horizontal centre and a mirrored copy starts there, both centred vertically.
        g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
        //左右对称绘制加载图片
        g.drawImage(loadingImage, (GameData.stepCounter>>1) - loadingImage.getWidth(), (GameData.elapsedTicks-loadingImage.getHeight())>>1, 0);
        // TRANS_MIRROR flips the same image horizontally, so one asset gives a symmetric
        // background.
        g.drawRegion(loadingImage, 0, 0, loadingImage.getWidth(), loadingImage.getHeight(), Sprite.TRANS_MIRROR, (GameData.stepCounter>>1), (GameData.elapsedTicks-loadingImage.getHeight())>>1, 0);

        
        //绘制菜单外框
        if(overlayMenu!=null){
            // The opening animation is drawn every frame; overlayAction 1 steps it backwards and 2
            // steps it forwards, one frame per render.
            overlayMenu.draw(g);
            
            if(overlayAction!= 0){
                if(overlayAction == 1){
                    overlayMenu.previousFrame();
                }else if(overlayAction == 2){
                    overlayMenu.cycleFrame();
                }
                
                // Stepping stops once the frame index reaches the last frame of sequence 0, so
                // either direction stops on that same frame.
                if(overlayMenu.frameIndex == overlayMenu.frameCountOf(0) - 1 ){
                    overlayAction = 0;
                }
            }
        }
        
        
        if(state>=1 && state<=10){ //主菜单
        	// Centres one tab cell, assuming the strip image holds five cell widths; each tab is a
        	// 26 by 12 cell taken from the strip at x = (cursorIndex - 1) * 26.
        	int menubaseX = (GameData.stepCounter - cursorImageA.getWidth()/5)>>1;
        	
        	if(menuKind == 1){
        		// For example, cursorIndex 3 draws the cell starting at x 52 at y 30.
        		if(cursorIndex == 1){
        			g.drawRegion(cursorImageA, 0, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 2){
        			g.drawRegion(cursorImageA, 26, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 3){
        			g.drawRegion(cursorImageA, 52, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 4){
        			g.drawRegion(cursorImageA, 78, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 5){
        			g.drawRegion(cursorImageA, 104, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 6){
        			g.drawRegion(cursorImageA, 130, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}
        		
        	}else if(menuKind == 2){
        		if(cursorIndex == 1){
        			g.drawRegion(cursorImageB, 0, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 2){
        			g.drawRegion(cursorImageB, 26, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 3){
        			g.drawRegion(cursorImageB, 52, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 4){
        			g.drawRegion(cursorImageB, 78, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 5){
        			g.drawRegion(cursorImageB, 104, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}else if(cursorIndex == 6){
        			g.drawRegion(cursorImageA, 130, 0, 26, 12, 0, menubaseX, 30, Graphics.TOP|Graphics.LEFT);
        		}
        	}
        }
        	        
        /************** 绘制其它菜单 开始**************************/
        if (!ready) {	//总体的初始化完成之前不绘制文本等内容
        	// Until initLayout sets ready, only the background, overlay and tab strip appear, so
        	// text never reads lists or images that are half built.
        	return;
        }
        
        if (state ==1 ) { //顶部提示信息
        	// The top bar shows only the prompt and the money box centred 70 pixels above the
        	// bottom.
        	g.drawString("请按确定键选择", GameData.stepCounter/2 , GameData.elapsedTicks/2, Graphics.BASELINE | Graphics.HCENTER);	
        	drawCoinBox(g, GameData.stepCounter/2, GameData.elapsedTicks-70);
        	return;
        }
        if (state ==2 ) { //角色状态
        	// Party status: the card for party[partyIndex] at (100,50) plus, in substate 1, the
        	// attribute panel with equipment.
        	drawPartyCard(g, party[partyIndex], 100, 50);
        	
        	if(subState == 1){ //属性
        		g.drawImage(paramsImage, listX, listY, Graphics.LEFT | Graphics.TOP);
        		// The font height serves as the row step for the equipment icons and names, while
        		// the six stat numbers use a fixed 14-pixel step to match the rows of the
        		// paramsImage panel.
        		byte drawY = (byte) GameUtils.font.getHeight(); 
        		// Each total is right-aligned 45 pixels right of listX, one per panel row, at
        		// listY+2, +16, +30 and so on down to +72.
        		GameUtils.drawNumber(g, party[partyIndex].sumStatsA(), listX+45, listY+2, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, party[partyIndex].sumStatsB(), listX+45, listY+2+14, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, party[partyIndex].sumStatsC(), listX+45, listY+2+28, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, party[partyIndex].sumStatsD(), listX+45, listY+2+42, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, party[partyIndex].sumStatsE(), listX+45, listY+2+56, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, party[partyIndex].sumStatsF(), listX+45, listY+2+70, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);

        		//绘制装备icon
        		for (int i = 0; i < 3; i++) {
                    // The equipment strip holds 13-pixel icons; cells 0 to 2 are the three slot
                    // icons drawn beside the names.
                    g.drawRegion(equipIcon, i*13, 0, 13, 13, 0, listX+52, listY+i*drawY, Graphics.TOP | Graphics.LEFT);
				}

        		//绘制装备名字
        		g.setColor(0x000000);
        		// Scans five slots; a slot is shown only when its id is above zero, and its Item
        		// is then read from equips at the same index.
        		for (int i = 0; i < 5; i++) {
        			if (party[partyIndex].equipIds[i]>0) {
        				g.setColor(148, 22, 9);
        				// On one particular device model name the text is raised three pixels;
        				// every list applies the same 2- or 3-pixel correction.
        				g.drawString(party[partyIndex].equips[i].name, listX + 67 , listY - 1+(i)*drawY - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 3 : 0), Graphics.TOP | Graphics.LEFT);
					}
				}
        		
        		// Screens wider than 128 pixels place the switch arrows at y 100; narrower screens
        		// put them near the top. The right arrow appears only if a later party member
        		// exists and the left only if an earlier one does.
        		if(GameData.stepCounter > 128) {  // 宽屏的左右切换箭头
        			if (partyIndex<party.length-1 ) {
        				g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 100+cursorBlink, 100, Graphics.HCENTER | Graphics.VCENTER);
					}
        			if (partyIndex>0 ) {
        				g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 50+cursorBlink, 100, Graphics.HCENTER | Graphics.VCENTER);
					}
        		}
        		else {  //窄屏的左右切换箭头
        			if (partyIndex<party.length-1 ) {
        				g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 64+cursorBlink, 32, Graphics.HCENTER | Graphics.VCENTER);
					}
        			if (partyIndex>0 ) {
        				g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 8+cursorBlink, 32, Graphics.HCENTER | Graphics.VCENTER);
					}
        		}
        		
        		return;
        	}        	
        	
        
        } else if (state ==3 ) { //角色列表
        	// Party list: one card per member, each 60 pixels lower (rowHeight 50 plus 10).
        	for (int i = 0; party!= null && i < party.length; i++) { //绘制角色详情
        		drawPartyCard(g, party[i], 105, 50+i*(rowHeight+10));	//图标+角色状态条				
			}
            // The mirrored cursor sits to the right of the row for partyIndex, using the same
            // 60-pixel step as the cards.
            g.drawRegion(cursorImage,0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, 140+cursorBlink, 50+partyIndex*(rowHeight+10), Graphics.TOP | Graphics.LEFT);
            return;
            
        } else if (state ==4 ) { //技能选择
        	drawPartyCard(g, party[partyIndex], 100, 50);	//图标+角色状态条
        	
        	// The notice shows for messageTimer frames: while the timer is positive it draws (if
        	// text exists) and counts down; at zero the notice turns off and its text is dropped.
        	if (messageVisible){
        		if(messageTimer>0){
        			if (message!=null&&!message.equals("")) { //屏幕底部绘制信息
        				GameMenu.drawHeaderBar(g, 0, GameData.elapsedTicks - GameUtils.font.getHeight());
        				GameUtils.drawOutlinedString(g, message, (GameData.stepCounter-GameUtils.font.stringWidth(message))>>1, GameData.elapsedTicks - GameUtils.font.getHeight() + 2, 0xff0000, 0xffffff, Graphics.TOP | Graphics.LEFT);
					}
        			messageTimer--;
        		}else{
        			messageVisible = false;
        			message = null;
        		}
        	}
        	
            // Skill list for the current actor; skillList holds one byte per skill, built in
            // initLayout, and the loop reads the matching Skill from the actor.
            if ( skillList != null) {	//技能列表
                int bx = this.listX;
                int by = this.listY;
                int bw = this.listWidth;
                int bh = this.listHeight;
                // The clip is saved before narrowing so it can be restored for the arrows drawn
                // outside the list box.
                savedClipX = (short) g.getClipX();
				savedClipY = (short) g.getClipY();
				savedClipWidth = (short) g.getClipWidth();
				savedClipHeight = (short) g.getClipHeight();
				g.setClip(bx,by,bw,bh);
                // Keeps the selected row visible by moving whole lines. With lineHeight 16, a box
                // at y 130 that is 64 high, selection 4 and scroll 0: ty = 194 and ty+10 = 204
                // passes the bottom at 194, so vmy = 10, mpy rounds up to 1 and scroll becomes
                // -16.
                int ty = by + (this.selectedSkill * GameUtils.lineHeight) + listScroll;
                if(ty < by) {
                	int vmy = by - ty;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    // Scrolling back up also rounds up to whole lines. With scroll -32 and
                    // selection 0, ty = 98, vmy = 32 and mpy = 2, so scroll returns to 0 and the
                    // row sits at the top.
                    this.listScroll +=  (GameUtils.lineHeight *  mpy);
                } else if((ty+10) > (by+bh)) {
                	int vmy = ty+10 - by - bh;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.listScroll -= (GameUtils.lineHeight * mpy);
                }
                // Rows below are drawn at unscrolled positions; the translation shifts them, and
                // it must be undone before the clip is restored.
                g.translate(0, listScroll);
                
            
            
	        	for (int i = 0; skillList != null && i < skillList.length; i++) { 
	        
	        		// The selection colour set here matters only for the icon; names set their own
	        		// colour below.
	        		if (selectedSkill == i) {
	                    g.setColor(highlightColor);
	                } else {
	                    g.setColor(0);
	                }         
	        		
	        		// Icon cells: effect type 1 uses the cell at x 26, type 2 the cell at 0, and
	        		// types 3 and 10 the cell at 13; other types draw no icon.
	        		if (party[partyIndex].skills[i].effectType == 1) {  //绘制统率技能标识
	                	g.drawRegion(skillIcon, 26, 0, 13, 13, 0, listX, listY + 2 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
					}else if(party[partyIndex].skills[i].effectType==2) { //绘制群攻技能标识
						g.drawRegion(skillIcon, 0, 0, 13, 13, 0, listX, listY + 2 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
					}else if(party[partyIndex].skills[i].effectType==3 || party[partyIndex].skills[i].effectType == 10) { //绘制群补技能标识
						g.drawRegion(skillIcon, 13, 0, 13, 13, 0, listX, listY + 2 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
					}	
                
	                
	                // The selected name gets the orange outline, others plain black, both 15
	                // pixels right of the icon.
	                if (selectedSkill == i) { //绘制技能名字
	                    GameUtils.drawOutlinedString(g, party[partyIndex].skills[i].name, listX+15, listY + (i ) * GameUtils.lineHeight - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 2 : 0), 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);  
	                }else{
	                	g.setColor(0);
	                	g.drawString(party[partyIndex].skills[i].name, listX+15, listY + (i ) * GameUtils.lineHeight - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 2 : 0), Graphics.TOP | Graphics.LEFT);  
	                }	
	                
	                
	                // Each row ends with a 48 by 17 rounded box 75 pixels right of listX, holding
	                // the small MP icon and the skill's MP cost right-aligned inside.
	                Skill sk = party[partyIndex].skills[i];
                    short value = sk.mpCost;
					int xxx = listX+75;
					int yyy = listY + (i ) * GameUtils.lineHeight - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 2 : 0);

					
					int xxxx = xxx;
					short v = value;
					Graphics g2 = g;
                    // 技能耗魔框
                    g2.setColor(0xddddcc);
                    g2.fillRoundRect(xxxx,yyy,48,17,4,4);
                    g2.setColor(0x333355);
                    g2.drawRoundRect(xxxx,yyy, 48,17,4,4);

                    // Loaded lazily on first use and dropped by releaseResources, so the next
                    // skill screen loads it again.
                    if(mpSmallImage == null) {
                        mpSmallImage = GameUtils.loadImage("/sys/mp.png");
                    }

                    // Anchor 20 is Graphics.TOP (16) plus Graphics.LEFT (4).
                    g2.drawImage(mpSmallImage,(xxxx+5),yyy+3,20);

                    GameUtils.drawNumber(g2,v,(xxxx+48-5),yyy+5,whiteNumbers,7, 7,Graphics.TOP | Graphics.RIGHT);
					
	        	}
	        	//反向平移
	        	g.translate(0, -listScroll);
	        	// Restored after undoing the translation, so the arrows below use plain screen
	        	// coordinates.
	        	g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
	        
	        	// A negative scroll means rows are hidden above, so the up marker (left 11 by 7
	        	// cell of the arrow image) is drawn above the box.
	        	if(listScroll<0) {
	        		g.drawRegion(arrowImage, 0, 0, 11, 7, 0, listX + listWidth/2 - listX/2, listY - 8+cursorBlink, Graphics.LEFT | Graphics.TOP);
	        	}
	        	// Rows needed equal the skill count divided by columnCount, rounded up, times
	        	// lineHeight. For example, 7 skills with 2 columns need 4 rows; if those rows plus
	        	// the scroll still exceed listHeight, the down marker is shown.
	        	if(party[partyIndex].skills != null && (((int)party[partyIndex].skills.length/columnCount + (party[partyIndex].skills.length % columnCount == 0 ? 0 : 1) ) * GameUtils.lineHeight)+listScroll>listHeight) {
	        		g.drawRegion(arrowImage, 11, 0, 11, 7, 0, listX + listWidth/2, listY+listHeight + cursorBlink, Graphics.HCENTER | Graphics.TOP);
	        	}
            }
            
            return;
        }else if(state==5){	//技能对象选择
        	
        	GameMenu.drawHeaderBar(g, 0, 0);
        	g.setColor(0);
        	// Skill ids in skillList start at 1, so role_skillNames is read at id - 1; the prompt
        	// sits on a header bar at the top.
        	g.drawString((GameData.role_skillNames[skillList[selectedSkill] - 1])+"对谁使用？", 8, 4, Graphics.TOP | Graphics.LEFT);
        	
        	for (int i = 0; party!= null && i < party.length; i++) { //绘制角色详情
        		drawPartyCard(g, party[i], 55, 70+i*rowHeight);	//图标+角色状态条				
			}
            
            // Range 1 draws the cursor only beside members listed in targets; range 2 draws it
            // beside every member. Rows are rowHeight apart, starting 76 pixels down, in line with
            // the cards at 70.
            if (GameData.role_skillRanges[skillList[selectedSkill]-1] == 1 ) { //单体
            	
            	for (int i = 0; targets != null && i < targets.length; i++) {
            		g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, 42+cursorBlink, 76+targets[i]*(rowHeight), Graphics.TOP | Graphics.LEFT);				
        		}
			}else if (GameData.role_skillRanges[skillList[selectedSkill]-1] == 2 ) { //群体            	
            	for (int i = 0; party!= null && i < party.length; i++) {
                    g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, 42 + cursorBlink, 76+i*(rowHeight), Graphics.TOP | Graphics.LEFT);				
        		}
			}

            
            return;
        }else if(state==6) { //道具
        	// Item list: a footer bar for the description, then the inventory rows from
        	// GameData._itemsData, where each row holds an item id starting at 1 and a count.
        	GameMenu.drawHeaderBar(g, 0, GameData.elapsedTicks - GameUtils.font.getHeight()-8);
        	if (GameData._itemsData!=null) {
                int bx = this.listX;
                int by = this.listY;
                int bw = this.listWidth;
                int bh = this.listHeight;
                savedClipX = (short) g.getClipX();
				savedClipY = (short) g.getClipY();
				savedClipWidth = (short) g.getClipWidth();
				savedClipHeight = (short) g.getClipHeight();
				g.setClip(bx,by,bw,bh);
                // Same whole-line scroll adjustment as the skill list, driven by bagCursor.
                int ty = by + (this.bagCursor * GameUtils.lineHeight) + listScroll;
                if(ty < by) {
                	int vmy = by - ty;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.listScroll +=  (GameUtils.lineHeight *  mpy);
                } else if((ty+10) > (by+bh)) {
                	int vmy = ty+10 - by - bh;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.listScroll -= (GameUtils.lineHeight * mpy);
                }
                g.translate(0, listScroll);
        		
        		// Each row draws the item icon (cell at x 39), the name, a small plus mark after
        		// the name and the count after that, all relative to the name's pixel width.
        		for (int i = 0; GameData._itemsData != null &&  i < GameData._itemsData.length; i++) { // 绘制道具名称
                    g.drawRegion(equipIcon, 39, 0, 13, 13, 0, listX, listY + 2 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);

                    // Ids beyond itemNames get a placeholder label instead of an out-of-range
                    // lookup.
                    if (GameData._itemsData[i][0] <= GameData.itemNames.length) {  // 越界保护 
                        // The highlighted item gets the orange outline; others are plain black.
                        if (bagCursor == i) {
                            GameUtils.drawOutlinedString(g, GameData.itemNames[GameData._itemsData[i][0] - 1], listX + 15, listY + (i ) * GameUtils.lineHeight - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 2 : 0), 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);
                        }else {
                        	g.setColor(0);
                        	g.drawString(GameData.itemNames[GameData._itemsData[i][0] - 1], listX + 15, listY + (i ) * GameUtils.lineHeight - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 2 : 0), Graphics.TOP | Graphics.LEFT); 
                        }

                        //绘制 加号图框
                        g.drawRegion(addDelIcon, 14, 0, 7, 7, 0, listX+15+ GameUtils.font.stringWidth(GameData.itemNames[GameData._itemsData[i][0] - 1]), listY+5 + (i ) * GameUtils.lineHeight , Graphics.TOP | Graphics.LEFT);

                        //绘制 道具数量
                        GameUtils.drawNumber(g, GameData._itemsData[i][1],  listX+15+ GameUtils.font.stringWidth(GameData.itemNames[GameData._itemsData[i][0] - 1])+10, listY+5 + (i ) * GameUtils.lineHeight, whiteNumbers, 7, 7, Graphics.TOP | Graphics.LEFT);

                    } else {
                        // Placeholder text for an id with no name entry; no count is drawn for it.
                        g.drawString("未知物品", listX + 15, listY + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);					
                    }
        		}
                //反向平移
                g.translate(0, -listScroll);
                g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);

                if(listScroll<0) {
                	g.drawRegion(arrowImage, 0, 0, 11, 7, 0, (GameData.stepCounter-arrowImage.getWidth())>>1, listY - 8+cursorBlink, Graphics.LEFT | Graphics.TOP);
                }
                // Shows the down marker when the rows (count times lineHeight) plus the scroll
                // extend past the box.
                if( (GameData._itemsData == null ? 0:(((int)GameData._itemsData.length) * GameUtils.lineHeight)+listScroll)>listHeight) {
                	g.drawRegion(arrowImage, 11, 0, 11, 7, 0, (GameData.stepCounter-arrowImage.getWidth())>>1, listY+listHeight + cursorBlink, Graphics.LEFT | Graphics.TOP);
                }
                
                // 绘制道具说明
                g.setColor(0x000000);
                
                // The scrolling description is looked up by the selected item's id minus one, only
                // while bagCursor is inside both the inventory and the notes table.
                if (GameData._itemsData != null && bagCursor < GameData._itemsData.length && bagCursor < GameData.itemNotes.length) {
                    GameUtils.drawScrollingText(g, GameData.itemNotes[GameData._itemsData[bagCursor][0] - 1], GameData.elapsedTicks -4, 1);
                }
        	}else {
        		// With no inventory array, only this notice is drawn.
        		GameUtils.drawOutlinedString(g, "当前无物品可使用", GameData.stepCounter/2, GameData.elapsedTicks/2 + 70, 0xff0000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
				return;
			}
            
            return;
        }else if(state==7) {  //道具对象选择
            // Item target picker: the party cards, then either the prompt with target cursors or
            // the result of the last use.
            g.setColor(0);
        	for (int i = 0; party!= null && i < party.length; i++) { //绘制角色详情
        		drawPartyCard(g, party[i], 105, 50+i*(rowHeight+10));	//图标+角色状态条				
			}
            // resultCode 0 means still choosing, 1 means used and 2 means the chosen member is
            // dead; those last two replace the prompt with a red notice.
            if(resultCode==0) {
            	GameMenu.drawHeaderBar(g, 0, 0);
            	g.drawString(GameData.itemNames[GameData._itemsData[bagCursor][0]-1]+"对谁使用？", 8, 4, Graphics.TOP | Graphics.LEFT);
            	for (int i = 0; targets != null && i < targets.length; i++) {
            		g.drawRegion(cursorImage, 0, 0, cursorImage.getWidth(), cursorImage.getHeight(), Sprite.TRANS_MIRROR, 140 + cursorBlink, 56+targets[i]*(rowHeight + 10), Graphics.TOP | Graphics.LEFT);				
        		}
			}
            
            if (resultCode ==1 ) {				
            	GameUtils.drawOutlinedString(g, "物品已使用", GameData.stepCounter/2, GameData.elapsedTicks/2 + 70, 0xff0000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
				return;
			} else if (resultCode ==2 ) {
				GameUtils.drawOutlinedString(g, "角色已死亡，无法使用", GameData.stepCounter/2, GameData.elapsedTicks/2 + 70, 0xff0000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
				return;
			}

            return;
        } else if(state == 8) { //装备
            // Equipment screen: the actor card, the six attribute icons in two columns of three,
            // and the totals beside them.
            drawPartyCard(g, party[partyIndex], 100, 40);   //  角色状态
            // Each attribute icon is a 23 by 14 cell; the cells are stacked vertically at offsets
            // 0, 14, 28, 42, 56 and 70.
            g.drawRegion(paramsImage,0,0,23,14, 0,110,115, Graphics.LEFT | Graphics.TOP);  // 绘制属性图标
            g.drawRegion(paramsImage,0,14,23,14, 0,110,130, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(paramsImage,0,28,23,14, 0,110,145, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(paramsImage,0,42,23,14, 0,164,115, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(paramsImage,0,56,23,14, 0,164,130, Graphics.LEFT | Graphics.TOP);
            g.drawRegion(paramsImage,0,70,23,14, 0,164,145, Graphics.LEFT | Graphics.TOP);
            // Totals sit 25 pixels right of their icons, in two columns at x 135 and 190.
            GameUtils.drawNumber(g, party[partyIndex].sumStatsA(), 135, 117, whiteNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
            GameUtils.drawNumber(g, party[partyIndex].sumStatsB(), 135, 133, whiteNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
            GameUtils.drawNumber(g, party[partyIndex].sumStatsC(), 135, 149, whiteNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
            GameUtils.drawNumber(g, party[partyIndex].sumStatsD(), 190, 117, whiteNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
            GameUtils.drawNumber(g, party[partyIndex].sumStatsE(), 190, 133, whiteNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
            GameUtils.drawNumber(g, party[partyIndex].sumStatsF(), 190, 149, whiteNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
            
            
            savedClipX = (short) g.getClipX();
			savedClipY = (short) g.getClipY();
			savedClipWidth = (short) g.getClipWidth();
			savedClipHeight = (short) g.getClipHeight();
			
			// listY is chosen again on every frame from the screen width and the device model
			// name, overriding the 180 set by initLayout.
			if(GameData.stepCounter < 176) {
				listY = 116;
			}else if(GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("KG77")) {
				listY = 130;
			}else if(GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("X800")) {
				listY = 125;
			}else {
				listY = 170;
			}
			
            int bx = this.listX;
            int by = this.listY;
            int bw = this.listWidth;
            int bh = this.listHeight;
           
            // The slot list is scrolled before the clip is set here; the rounding follows the same
            // whole-line rule, driven by slotIndex.
            int ty = by + (this.slotIndex * GameUtils.lineHeight) + listScroll;
            if(ty < by) {
            	int vmy = by - ty;
            	int mpy = 0;
            	if(vmy%GameUtils.lineHeight>0){
            		mpy = (int)vmy/GameUtils.lineHeight + 1;
            	}else{
            		mpy = (int)vmy/GameUtils.lineHeight;
            	}
                this.listScroll +=  (GameUtils.lineHeight *  mpy);
            } else if((ty+10) > (by+bh)) {
            	int vmy = ty+10 - by - bh;
            	int mpy = 0;
            	if(vmy%GameUtils.lineHeight>0){
            		mpy = (int)vmy/GameUtils.lineHeight + 1;
            	}else{
            		mpy = (int)vmy/GameUtils.lineHeight;
            	}
                this.listScroll -= (GameUtils.lineHeight * mpy);
            }
            g.setClip(bx,by,bw,bh);
            g.translate(0, listScroll);
            
        
            // Three slot icons and up to three names; slots 3 and 4 of the five-entry arrays are
            // not listed on this screen.
            for (int i = 0; i < 3; i++) {
                g.drawRegion(equipIcon, i*13, 0, 13, 13, 0, listX, listY + (i ) * GameUtils.lineHeight +1, Graphics.TOP | Graphics.LEFT);
            }
           
            g.setColor(0);
            for (int i = 0; i < 3; i++) {
                // Only filled slots get a name; an empty slot shows just its icon.
                if (party[partyIndex].equipIds[i]>0) {
                    g.setColor(148, 22, 9);
                    g.drawString(party[partyIndex].equips[i].name, listX + 17 , listY+1 + (i ) * GameUtils.lineHeight - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 3 : 0), Graphics.TOP | Graphics.LEFT);
                }
            }
            
            //反向平移
            g.translate(0, -listScroll);
            g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);

            if(listScroll<0) {
            	g.drawRegion(arrowImage, 0, 0, 11, 7, 0, listX + listWidth/2, listY - 8+cursorBlink, Graphics.TOP | Graphics.LEFT);
            }
            // The down test assumes five rows of content, independent of how many are drawn.
            if( ( ( 5 * GameUtils.lineHeight)+listScroll)>listHeight) {
            	g.drawRegion(arrowImage, 11, 0, 11, 7, 0, listX + listWidth/2, listY+listHeight + cursorBlink, Graphics.TOP | Graphics.LEFT);
            }
            
            // Substate 6 picks a slot: a cursor to the left of the slot row plus the actor switch
            // arrows, placed by screen width as on the status screen.
            if (subState== 6) { //部位选择光标
            	if (party[partyIndex].equipIds != null && slotIndex < party[partyIndex].equipIds.length ) {
                    g.setColor(0);
                    // The cursor is drawn outside the translation, so the scroll is added to y by
                    // hand.
                    g.drawImage(cursorImage, listX + cursorBlink, listY + (slotIndex ) * GameUtils.lineHeight + listScroll, Graphics.TOP | Graphics.RIGHT);
                }	
                
                if(GameData.stepCounter > 128) {
                    if (partyIndex<party.length-1 ) {
                        g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 95+cursorBlink, 90, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (partyIndex>0 ) {
                        g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 50+cursorBlink, 90, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }else {
                    if (partyIndex<party.length-1 ) {
                        g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, 64+cursorBlink, 27, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    if (partyIndex>0 ) {
                        g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, 8+cursorBlink, 27, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }

                
            }else if (subState == 7) {
                
                // Substate 7 compares the equipped item in the slot with the highlighted candidate
                // and lists the candidates.
                GameMenu.drawHeaderBar(g, 0, GameData.elapsedTicks-GameUtils.font.getHeight()-8);

            	// 装备提升属性
                
                savedClipX = (short) g.getClipX();
    			savedClipY = (short) g.getClipY();
    			savedClipWidth = (short) g.getClipWidth();
    			savedClipHeight = (short) g.getClipHeight();
                
                // The comparison rows start 55 pixels down on narrow screens and 65 on screens at
                // least 176 wide.
                int yOffset = 55;
                if(GameData.stepCounter<176){
                    yOffset=55;
                }else{
                    yOffset=65;
                }

            	// An empty slot (id 0) counts as zero for every attribute, so the comparison shows
            	// the candidate's full bonus as a gain.
            	int attackBonus = party[partyIndex].equipIds[slotIndex] == 0?0:GameData.getAttackBonus(party[partyIndex].equips[slotIndex]);
            	int spiritBonus = party[partyIndex].equipIds[slotIndex] == 0?0:GameData.getSpiritBonus(party[partyIndex].equips[slotIndex]);
            	int defenseBonus = party[partyIndex].equipIds[slotIndex] == 0?0:GameData.getDefenseBonus(party[partyIndex].equips[slotIndex]);
            	int magicBonus = party[partyIndex].equipIds[slotIndex] == 0?0:GameData.getMagicBonus(party[partyIndex].equips[slotIndex]);
            	int agilityBonus = party[partyIndex].equipIds[slotIndex] == 0?0:GameData.getAgilityBonus(party[partyIndex].equips[slotIndex]);
            	int luckBonus = party[partyIndex].equipIds[slotIndex] == 0 ? 0:GameData.getLuckBonus(party[partyIndex].equips[slotIndex]);
            
            	int gAttackBonus = 0;
            	int gSpiritBonus = 0;
            	int gDefenseBonus = 0;
            	int gMagicBonus = 0;
            	int gAgilityBonus = 0;
            	int gLuckBonus = 0;
                // slotOption 0 is the unequip row, so all candidate bonuses stay 0 and any
                // equipped bonus shows as a loss.
                if(slotOption>0){
                    gAttackBonus = slotOption == 0 ? 0:GameData.getAttackBonus(candidates[slotIndex][slotOption-1]);
                    gSpiritBonus = slotOption == 0 ? 0:GameData.getSpiritBonus(candidates[slotIndex][slotOption-1]);
                    gDefenseBonus = slotOption == 0 ? 0:GameData.getDefenseBonus(candidates[slotIndex][slotOption-1]);
                    gMagicBonus = slotOption == 0? 0:GameData.getMagicBonus(candidates[slotIndex][slotOption-1]);
                    gAgilityBonus = slotOption == 0? 0:GameData.getAgilityBonus(candidates[slotIndex][slotOption-1]);
                    gLuckBonus = slotOption == 0?0 :GameData.getLuckBonus(candidates[slotIndex][slotOption-1]);
                }
                

                // 处理攻击力显示
                if (gAttackBonus - attackBonus > 0) { // 加号
                    // A positive difference draws the plus cell (x 0 of addDelIcon) and the gain
                    // in blue; a negative one draws the minus cell (x 7) and the loss in red. For
                    // example, current attack 5 against candidate 8 shows plus 3 in blue; zero
                    // draws nothing.
                    g.drawRegion(addDelIcon, 0, 0, 7, 7, 0, 95, 40 + yOffset + 12, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, gAttackBonus - attackBonus, 95, 40 + yOffset + 12, blueNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                } else if ((gAttackBonus - attackBonus) < 0) { // 减号
                    g.drawRegion(addDelIcon, 7, 0, 7, 7, 0, 95, 40 + yOffset + 12, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, attackBonus - gAttackBonus, 95, 40 + yOffset + 12, redNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                }

                // 处理智力显示
                if (gSpiritBonus - spiritBonus > 0) {
                    g.drawRegion(addDelIcon, 0, 0, 7, 7, 0, 95, 40 + (yOffset + 16) + 12, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, gSpiritBonus - spiritBonus, 95, 40 + (yOffset + 16) + 12, blueNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                } else if ((gSpiritBonus - spiritBonus) < 0) {
                    g.drawRegion(addDelIcon, 7, 0, 7, 7, 0, 95, 40 + (yOffset + 16) + 12, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, spiritBonus - gSpiritBonus, 95, 40 + (yOffset + 16) + 12, redNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                }

                // 处理防御力显示
                if (gDefenseBonus - defenseBonus > 0) {
                    g.drawRegion(addDelIcon, 0, 0, 7, 7, 0, 95, 40 + (yOffset + 32) + 12, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, gDefenseBonus - defenseBonus, 95, 40 + (yOffset + 32) + 12, blueNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                } else if ((gDefenseBonus - defenseBonus) < 0) {
                    g.drawRegion(addDelIcon, 7, 0, 7, 7, 0, 95, 40 + (yOffset + 32) + 12, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, defenseBonus - gDefenseBonus, 95, 40 + (yOffset + 32) + 12, redNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                }

                //魔法
                if (gMagicBonus - magicBonus > 0) {
                    // Magic and agility deltas use a second column at x 108, 16 pixels apart,
                    // starting at 40 + yOffset.
                    g.drawRegion(addDelIcon, 0, 0, 7, 7, 0, 108 ,  40 + yOffset , Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, gMagicBonus - magicBonus, 108, 40  + yOffset, blueNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                } else if ((gMagicBonus - magicBonus) < 0) {
                    g.drawRegion(addDelIcon, 7, 0, 7, 7, 0, 108 , 40 + yOffset, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, magicBonus - gMagicBonus, 108, 40 + yOffset, redNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                }

                //敏捷
                if (gAgilityBonus - agilityBonus > 0) {
                    g.drawRegion(addDelIcon, 0, 0, 7, 7, 0, 108 ,  40 + yOffset + 16, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, gAgilityBonus - agilityBonus, 108, 40  + yOffset  + 16, blueNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                } else if ((gAgilityBonus - agilityBonus) < 0) {
                    g.drawRegion(addDelIcon, 7, 0, 7, 7, 0, 108 , 40 + yOffset  + 16, Graphics.TOP | Graphics.RIGHT);
                    GameUtils.drawNumber(g, agilityBonus - gAgilityBonus, 108, 40 + yOffset + 16, redNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                }
                
                //幸运
                if (gLuckBonus - luckBonus > 0) {
                	// The luck delta sits at x 213, level with the defence row.
                	g.drawRegion(addDelIcon, 0, 0, 7, 7, 0, 213, 40 + (yOffset + 32)+ 12 , Graphics.TOP | Graphics.RIGHT);
                	GameUtils.drawNumber(g, gLuckBonus - luckBonus, 213, 40 + (yOffset + 32)+ 12, blueNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                } else if ((gLuckBonus - luckBonus) < 0) {
                	g.drawRegion(addDelIcon, 7, 0, 7, 7, 0, 213, 40 + (yOffset + 32)  + 12, Graphics.TOP | Graphics.RIGHT);
                	GameUtils.drawNumber(g, luckBonus - gLuckBonus, 213, 40 + (yOffset + 32) + 12, redNumbers, 7, 7, Graphics.LEFT | Graphics.TOP);
                }
                
                // 装备选择
                int x = this.subListX;
                // The box is drawn 23 pixels shorter than subListHeight, while the clip below uses
                // the full height.
                int y = this.subListY;
                int w = this.subListWidth;
                int h = this.subListHeight -23;
                g.setColor(0xccccbb);
                g.fillRoundRect(x,y,w,h, 4, 4);
                g.setColor(0x000000);
                g.drawRoundRect(x,y,w,h, 4, 4);

                // The candidate box uses its own clip and scroll, so the slot list's listScroll is
                // left alone.
                g.setClip(subListX,subListY,subListWidth,subListHeight);
                // The scroll uses the cursor image height instead of 10 as the row's bottom
                // margin; otherwise it follows the same whole-line rounding as the other lists.
                int tty = subListY + (slotOption * GameUtils.lineHeight) + subListScroll;
                if(tty < subListY) {
                	int vmy = subListY - tty;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.subListScroll +=  (GameUtils.lineHeight *  mpy);
                } else if((tty+cursorImage.getHeight()) > (subListY+subListHeight)) {
                	int vmy = tty+cursorImage.getHeight() - subListY - subListHeight;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.subListScroll -= (GameUtils.lineHeight * mpy);
                }
                g.translate(0, subListScroll);

                g.setColor(0);
                // Row 0 is always the unequip entry; candidates follow from row 1, matching
                // slotOption where 0 means unequip and n means candidate n-1.
                g.drawString("卸下", subListX + 5,  subListY +3 - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 2 : 0), Graphics.LEFT | Graphics.TOP);
                // A slot with no candidates leaves that entry null, so only the unequip row is
                // listed.
                for (int i = 0; candidates != null && candidates[slotIndex] != null && i < candidates[slotIndex].length; i++) {
                    g.setColor(0);
                    g.drawString(candidates[slotIndex][i].name, subListX + 5,  subListY + 3 + (i + 1) * GameUtils.lineHeight - (GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("V8") ? 2 : 0), Graphics.LEFT | Graphics.TOP);
                }
                
                //反向平移
                g.translate(0, -subListScroll);
                // The clip is restored before the cursor is drawn, so the cursor can sit left of
                // the box.
                g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
                
                //选中
                g.translate(0, subListScroll);
                // The translation is applied again just for the cursor, so it moves with the
                // scrolled rows.
                g.drawImage(cursorImage, subListX + cursorBlink, subListY + 6 + (slotOption * GameUtils.lineHeight), Graphics.TOP | Graphics.RIGHT);
            	g.translate(0, -subListScroll);
                
                if(subListScroll<0) {
                	g.drawRegion(arrowImage, 0, 0, 11, 7, 0, subListX + subListWidth/2, subListY - 8+cursorBlink, Graphics.HCENTER | Graphics.TOP);
                }
                // Row count includes the unequip row, so a slot with two candidates needs three
                // rows before the down marker is tested.
                if( ( (candidates[slotIndex] == null?0:candidates[slotIndex].length + 1 ) * GameUtils.lineHeight)+subListScroll>subListHeight) {
                	g.drawRegion(arrowImage, 11, 0, 11, 7, 0, subListX + subListWidth/2, subListY + subListHeight - 2 + cursorBlink, Graphics.HCENTER | Graphics.TOP);
                }
                
                g.setColor(0x000000);
                // The footer shows the unequip label for row 0, otherwise the note of candidate
                // slotOption-1 while that index is in range.
                if(slotOption==0) {
                	g.drawString("卸下", 6, GameData.elapsedTicks-4, Graphics.BOTTOM | Graphics.LEFT);
                } else if (slotOption > 0 && candidates != null && candidates[slotIndex] != null && slotOption <= candidates[slotIndex].length) {
                    // 使用 (slotOption - 1) 获取正确的说明
                	StringBuffer b = new StringBuffer();
                	b.append("" + candidates[slotIndex][slotOption-1].note);
                	GameUtils.drawScrollingText(g, b.toString(), GameData.elapsedTicks -4, 1);
                }
            }

            return;
        } else if(state==9){ //系统菜单
   
        	// The system menu is split by the static aboutMode: 0 is the list, 7 the
        	// return-to-title prompt, 1 credits, 2 version, 4 help, 6 overwrite prompt and 3 save
        	// slots.
        	if(aboutMode == 0) {
        		// Centres the items in the space below a 20-pixel top band. With screen height
        		// 208, 5 items and font height 16: (208 - 20 - 80) / 2 + 20 = 74.
        		short startY = (short)((GameData.elapsedTicks-20-(menuItems.length*GameUtils.font.getHeight()))/2+20);
                for(int i=0; menuItems!=null && i<menuItems.length; i++) {
                	if(i==menuCursor) {
                		GameUtils.drawOutlinedString(g, menuItems[i], GameData.stepCounter/2, (int)(startY+i*GameUtils.font.getHeight()), 0xe36426, 0xffffff, Graphics.TOP|Graphics.HCENTER);
                	}else {
                		g.setColor(0);
                		g.drawString(menuItems[i], GameData.stepCounter/2, (int)(startY+i*GameUtils.font.getHeight()), Graphics.TOP|Graphics.HCENTER);
                	}
                	
                	// When music is allowed, the music item is second, so its on/off word goes on
                	// row 1 beside it.
                	if(GameMIDlet.instance.allowMusic) {
                        g.setColor(0);
                		g.drawString(GameMIDlet.instance.musicEnabled ? "开" : "关", GameData.stepCounter/2+GameUtils.font.stringWidth("声音开"), startY+1*GameUtils.font.getHeight(), Graphics.TOP|Graphics.HCENTER);
                	}
                	
                	// The extra toggle's on/off word goes on row 2 when music is allowed and on
                	// row 1 otherwise, matching the order built in initLayout.
                	if(GameMIDlet.instance.gameCanvas.battle.extraOption!=null) {
                        g.setColor(0);
                		g.drawString(GameMIDlet.instance.gameCanvas.battle.extraOptionOn ? "开" : "关", GameData.stepCounter/2+GameUtils.font.stringWidth("声音开"), startY + GameUtils.font.getHeight() *(GameMIDlet.instance.allowMusic?2:1), Graphics.TOP|Graphics.HCENTER);
                	}
                }
                
                // The cursor sits left of the centred text, offset by the width of a sample
                // string.
                if(cursorImage!=null) {
                    g.drawImage(cursorImage, (GameData.stepCounter/2-GameUtils.font.stringWidth("储存进")+cursorBlink), startY+menuCursor*GameUtils.font.getHeight()+3, Graphics.TOP|Graphics.RIGHT);
                }
        		return;
        	}else if(aboutMode == 7) {
                // Full-screen black prompt with yes at the bottom-left corner and no at the
                // bottom-right.
                g.setColor(0x000000);
                g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
                
                g.setColor(0xffffff);
                g.drawString("返回主菜单", GameData.stepCounter/2, GameData.elapsedTicks/2-GameUtils.font.getHeight(), Graphics.TOP|Graphics.HCENTER);
                
                g.drawString("是", 0, GameData.elapsedTicks-GameUtils.font.getHeight(), Graphics.TOP|Graphics.LEFT);
                g.drawString("否", GameData.stepCounter, GameData.elapsedTicks-GameUtils.font.getHeight(), Graphics.TOP|Graphics.RIGHT);
                
        		return;
            }else if(aboutMode == 1) {
                // If every line fits in one column below the 20-pixel band, lines are centred one
                // per row, with even lines outlined in orange and odd lines plain.
                if(aboutLines!=null&&(aboutLines.length*GameUtils.lineHeight<=GameData.elapsedTicks-20-2)) {
                	short startY = (short)((GameData.elapsedTicks-20-(aboutLines.length*GameUtils.lineHeight))/2+20);
                	if(startY<20)startY = 20;
                	for(int i=0; i<aboutLines.length; i++) {	//属于单行显示的
                		if(i%2==0) {
                			GameUtils.drawOutlinedString(g, aboutLines[i], GameData.stepCounter/2, (int)(startY+i*GameUtils.lineHeight), 0xe36426, 0xffffff, Graphics.TOP|Graphics.HCENTER);
                		}else {
                			g.setColor(0);
                			g.drawString(aboutLines[i], GameData.stepCounter/2, (int)(startY+i*GameUtils.lineHeight), Graphics.TOP|Graphics.HCENTER);
                		}
                	}
                }else if(aboutLines!=null){ //两列显示
                	// Otherwise lines are paired in two columns: an even line is a label at x 10,
                	// and the odd line after it is drawn on the same row i/2, shifted right by a
                	// two-character width plus 10.
                	short startY = (short)((GameData.elapsedTicks-20-(((int)aboutLines.length/2)*GameUtils.lineHeight))/2+20);
                	if(startY<20)startY = 20;
                	for(int i=0; i<aboutLines.length; i++) {
                		if(i%2==0) {
                			// startY is clamped to 20 above, so long credits start just under the
                			// band and run off the bottom.
                			GameUtils.drawOutlinedString(g, aboutLines[i], 10, (int)(startY+(int)i/2*GameUtils.lineHeight), 0xe36426, 0xffffff, Graphics.TOP|Graphics.LEFT);
                		}else {
                			g.setColor(0);
                			g.drawString(aboutLines[i], 10+GameUtils.font.stringWidth("程序")+10, (int)(startY+(int)i/2*GameUtils.lineHeight), Graphics.TOP|Graphics.LEFT);
                		}
                	}
                }
                return;
            } else if(aboutMode==2) {
                // Version lines are stacked downward from the vertical centre, each
                // bottom-anchored on its row.
                for(int i=0; i<versionLines.length; i++) {
                	GameUtils.drawOutlinedString(g, versionLines[i], GameData.stepCounter/2, GameData.elapsedTicks/2+GameUtils.font.getHeight()*i, 0xe36426, 0xffffff, Graphics.BOTTOM|Graphics.HCENTER);
                }
            	return;	//版本说明
            }else if(aboutMode==4){
            	
            	//按键滚动
				int keys = MainCanvas.instance.consumeKeys();
				// Reads pending keys during drawing: bit 2 scrolls the help up 4 pixels until
				// helpScroll reaches 0, and bit 0x40 scrolls down 4 pixels while the text bottom
				// is still below the screen.
				if ((keys & 2) != 0) {
					if(this.helpScroll<0){
						this.helpScroll+=4;
					}
				}else if ((keys & 0x40) != 0 && (GameUtils.font.getHeight()+5 + GameUtils.font.getHeight()*helpLines.length+ this.helpScroll) > GameData.elapsedTicks) {
					this.helpScroll-=4;
				}
    			
    			g.setColor(0x000000);
    			g.setClip(0,0,GameData.stepCounter,GameData.elapsedTicks);
    			g.fillRect(0, 0, GameData.stepCounter, GameData.elapsedTicks);
    			
    			g.setColor(0xffff00);
    			g.drawString("游戏帮助", GameData.stepCounter/2, 10+this.helpScroll, Graphics.TOP|Graphics.HCENTER);
    			
    			g.setColor(0xffffff);
    			int lineHeight = GameUtils.font.getHeight();
				for (int i = 0; helpLines != null && i < helpLines.length; i++) {					
					g.drawString(helpLines[i], (GameData.stepCounter-GameUtils.font.stringWidth(helpLines[i]))>>1, 20 + lineHeight + i*lineHeight+ this.helpScroll, Graphics.TOP|Graphics.LEFT);
				}
				
				// Only one marker shows at a time: up whenever scrolled, otherwise down if more
				// text lies below.
				if(this.helpScroll<0){
					g.drawImage(scrollArrows[0], GameData.stepCounter/2, 0, Graphics.HCENTER|Graphics.TOP);
				}else if ((GameUtils.font.getHeight()+5 + GameUtils.font.getHeight()*helpLines.length + this.helpScroll) > GameData.elapsedTicks ){
					g.drawImage(scrollArrows[1], GameData.stepCounter/2, GameData.elapsedTicks-scrollArrows[0].getHeight() , Graphics.HCENTER|Graphics.TOP);
				}
				
				if(GameMIDlet.instance.touchEnabled){
					// On touch devices the return button image loads on first use; that frame
					// returns right after loading, so the button appears from the next frame.
					if(returnImage==null){
						returnImage = GameUtils.loadImage("/sys/return.ps");
						return;
					}
					g.drawImage(returnImage, GameData.stepCounter-returnImage.getWidth()-1, GameData.elapsedTicks-1, Graphics.BOTTOM|Graphics.LEFT);
				}

    			return;
            }else if(aboutMode==6){
        		//是否覆盖
        		g.setColor(0xffffff);
                // Overwrite prompt: both choices are drawn in black, then the selected one is
                // drawn again in red (overwriteChoice 0 for yes, else no).
                g.drawString("是否覆盖上次进度", GameData.stepCounter/2, GameData.elapsedTicks/2, Graphics.TOP|Graphics.HCENTER);
                g.setColor(0x000000);
                g.drawString("是", GameData.stepCounter/2-GameUtils.font.stringWidth("覆盖"), GameData.elapsedTicks/2+GameUtils.lineHeight, Graphics.TOP|Graphics.HCENTER);
                g.drawString("否", GameData.stepCounter/2+GameUtils.font.stringWidth("覆盖"), GameData.elapsedTicks/2+GameUtils.lineHeight, Graphics.TOP|Graphics.HCENTER);
                
            	if(overwriteChoice==0) {
            		g.setColor(0xff0000);
            		g.drawString("是", GameData.stepCounter/2-GameUtils.font.stringWidth("覆盖"), GameData.elapsedTicks/2+GameUtils.lineHeight, Graphics.TOP|Graphics.HCENTER);
            	}else {
            		g.setColor(0xff0000);
            		g.drawString("否", GameData.stepCounter/2+GameUtils.font.stringWidth("覆盖"), GameData.elapsedTicks/2+GameUtils.lineHeight, Graphics.TOP|Graphics.HCENTER);
            	}

                // The save confirmation icon may overlay this prompt and the slot list while its
                // timer runs.
                drawSaveIcon(g);
            	return;
            }else if(aboutMode == 3) {
            	// One row per entry of GameData.saveFileName, labelled by a 1-based number and
            	// centred below the 20-pixel band.
            	short startY = (short)((GameData.elapsedTicks-20-(GameData.saveFileName.length*GameUtils.lineHeight))/2+20);
            	for(int i=0; i<GameData.saveFileName.length; i++) {
            		if(saveSlot==i) {
            			GameUtils.drawOutlinedString(g, "进度"+(i+1), GameData.stepCounter/2, (int)(startY+i*GameUtils.lineHeight), 0xe36426, 0xffffff, Graphics.TOP|Graphics.HCENTER);
            		}else {
            			g.setColor(0);
            			g.drawString("进度"+(i+1), GameData.stepCounter/2, (int)(startY+i*GameUtils.lineHeight), Graphics.TOP|Graphics.HCENTER);
            		}
            	}
            	if(cursorImage!=null) {
                    g.drawImage(cursorImage, (GameData.stepCounter/2-GameUtils.font.stringWidth("储存")+cursorBlink), startY+saveSlot*GameUtils.lineHeight+3, Graphics.TOP|Graphics.RIGHT);
                }
        		
                drawSaveIcon(g);
                
            	return;
            }
            return;
        }else if(state == 10) {
        	// Lines from GameData.fadeInTextArr are centred from 40 pixels above the middle, one
        	// font height apart.
        	if(GameData.fadeInTextArr!=null) {
				for (int i = 0; i < GameData.fadeInTextArr.length; i++) {
					 g.setColor(0);
					 g.drawString(GameData.fadeInTextArr[i], GameData.stepCounter/2, GameData.elapsedTicks/2-40+i*GameUtils.font.getHeight(), Graphics.BASELINE | Graphics.HCENTER);	
				}			
			}
        	return;
        } else if (state ==11 ) { //商店
             // Shop: header and footer bars, the section caption, the money box, then the trade
             // list when one exists.
             GameMenu.drawHeaderBar(g, 0, 0);    //顶部分割条
             GameMenu.drawHeaderBar(g, 0, GameData.elapsedTicks - GameUtils.font.getHeight() - 8);	//底部分割条
             
             GameUtils.font.getHeight();
 			 g.setColor(0);
            if(caption!=null){
        		g.drawString(caption, 9, 3, Graphics.TOP | Graphics.LEFT);	//分区标题
            }
        	//金币框
        	drawCoinBox(g, GameData.stepCounter/2, GameData.elapsedTicks-45);
        	
        	// With no tradeList, only the frame and the money box are drawn.
        	if (tradeList == null) {
				return;
			}

        	// 设置剪切区域
            savedClipX = (short) g.getClipX();
            savedClipY = (short) g.getClipY();
            savedClipWidth = (short) g.getClipWidth();
            savedClipHeight = (short) g.getClipHeight();

            g.setClip(listX, listY, listWidth, listHeight);

            // Scroll keeps the tradeCursor row visible with a 12-pixel row margin, rounding to
            // whole lines.
            int tty = listY + (tradeCursor * GameUtils.lineHeight) + listScroll;
            if (tty < listY) {
                int vmy = listY - tty;
                int mpy = (vmy % GameUtils.lineHeight > 0) ? (vmy / GameUtils.lineHeight + 1) : (vmy / GameUtils.lineHeight);
                listScroll += (GameUtils.lineHeight * mpy);
            } else if ((tty + 12) > (listY + listHeight)) {
                int vmy = (tty + 12) - listY - listHeight;
                int mpy = (vmy % GameUtils.lineHeight > 0) ? (vmy / GameUtils.lineHeight + 1) : (vmy / GameUtils.lineHeight);
                listScroll -= (GameUtils.lineHeight * mpy);
            }

            g.translate(0, listScroll);
			
			for (int i = 0; tradeList != null &&  i < tradeList.length; i++) {
	
				// 设置绘制颜色
                if (i == tradeCursor) {
                    g.setColor(highlightColor);
                }else{
                	g.setColor(0);
                }
								
				// tradeList rows hold an id starting at 1 and a price; item modes draw the item
				// icon at x 99 and the name at x 118.
				if(tradeMode == 1) { //道具购买
					g.drawRegion(equipIcon, 39, 0, 13, 13, 0, 99, listY + 3 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
					
					//绘制名字
					if(i==tradeCursor) { //选中的
					   GameUtils.drawOutlinedString(g, GameData.itemNames[tradeList[i][0]-1], 118, (listY + i * GameUtils.lineHeight), 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);
					}else {
						g.setColor(0);
						g.drawString(GameData.itemNames[tradeList[i][0]-1], 118, (listY + i * GameUtils.lineHeight), Graphics.TOP | Graphics.LEFT);
					}
					
				}else if(tradeMode == 2) { //道具出售
					g.drawRegion(equipIcon, 39, 0, 13, 13, 0, 99, listY + 3 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
					
					//绘制名字
					if(  tradeList[i][0]-1  < GameData.itemNames.length) {
						if(i==tradeCursor) { //选中的
		                   GameUtils.drawOutlinedString(g, GameData.itemNames[tradeList[i][0]-1], 118, (listY + i * GameUtils.lineHeight), 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);
						}else {
							g.setColor(0);
							g.drawString(GameData.itemNames[tradeList[i][0]-1], 118, (listY + i * GameUtils.lineHeight), Graphics.TOP | Graphics.LEFT);
						}	
						
						//绘制 加号图标
						if(GameData.stepCounter > 128) {
                            // The plus mark and count follow the name's pixel width, so longer
                            // names push them right.
                            g.drawRegion(addDelIcon, 14, 0, 7, 7, 0, 120 + GameUtils.font.stringWidth(GameData.itemNames[tradeList[i][0]-1]), listY + 5 + (i ) * GameUtils.lineHeight , Graphics.TOP | Graphics.LEFT);
                            //绘制 道具数量
                            GameUtils.drawNumber(g, ownedCounts[i], 120 + GameUtils.font.stringWidth(GameData.itemNames[tradeList[i][0]-1])+10, listY+6 + (i ) * GameUtils.lineHeight, whiteNumbers, 7, 7, Graphics.TOP | Graphics.LEFT);
						}
					}				
				}else if(tradeMode == 3) { //装备购买
					// Equipment icons come from the slot of the equipment: role_equipSlots gives a
					// 1-based slot, so slot 2 uses the cell at x 13.
					g.drawRegion(equipIcon, 13*(GameData.role_equipSlots[tradeList[i][0]-1]-1)   , 0, 13, 13, 0, 59, listY + 3 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
					
					if(i==tradeCursor) { //选中的
					   GameUtils.drawOutlinedString(g, GameData.role_equipNames[tradeList[i][0]-1], 78, (listY + i * GameUtils.lineHeight), 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);
					}else {
						g.setColor(0);
						g.drawString(GameData.role_equipNames[tradeList[i][0]-1], 78, (listY + i * GameUtils.lineHeight), Graphics.TOP | Graphics.LEFT);
					}
					
					
				}else if(tradeMode == 4){ //装备出售
					// Selling equipment also shows the owned count from ownedCounts beside the
					// name, as for items.
					g.drawRegion(equipIcon, 13*(GameData.role_equipSlots[tradeList[i][0]-1]-1)   , 0, 13, 13, 0, 59, listY + 3 + (i ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
					
					//绘制 加号图框
                    g.drawRegion(addDelIcon, 14, 0, 7, 7, 0, 80 + GameUtils.font.stringWidth(GameData.role_equipNames[tradeList[i][0]-1]), listY + 5 + (i ) * GameUtils.lineHeight , Graphics.TOP | Graphics.LEFT);
                    
                    //绘制 装备数量
                    GameUtils.drawNumber(g,  ownedCounts[i], 80 + GameUtils.font.stringWidth(GameData.role_equipNames[tradeList[i][0]-1])+10, listY+6 + (i ) * GameUtils.lineHeight, whiteNumbers, 7, 7, Graphics.TOP | Graphics.LEFT);
					
					if(i==tradeCursor) { //选中的
					   GameUtils.drawOutlinedString(g, GameData.role_equipNames[tradeList[i][0]-1], 78, (listY + i * GameUtils.lineHeight), 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);
					}else {
						g.setColor(0);
						g.drawString(GameData.role_equipNames[tradeList[i][0]-1], 78, (listY + i * GameUtils.lineHeight), Graphics.TOP | Graphics.LEFT);
					}
				}
				
			}
			
			//数量调节箭头
            g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT270, GameData.stepCounter - 36 - 40 - 40, listY + 4 + (tradeCursor * GameUtils.lineHeight), Graphics.LEFT | Graphics.TOP);
            // Left and right arrows around the quantity sit on the cursor row at fixed offsets
            // from the right edge, inside the translated list, so they scroll with it.
            g.drawRegion(arrowImage, 0, 0, 11, 7, Sprite.TRANS_ROT90, GameData.stepCounter - 15 - 40 - 40, listY + 4 + (tradeCursor * GameUtils.lineHeight), Graphics.LEFT | Graphics.TOP);
        	
			//绘制交易数量
			GameUtils.drawNumber(g, tradeCount, GameData.stepCounter - 18 - 40 - 40, listY + 6 + (tradeCursor * GameUtils.lineHeight), whiteNumbers, 7, 7, Graphics.RIGHT|Graphics.TOP);
			
			//反向平移
        	g.translate(0, -listScroll);
        	g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);

        	
            if(listScroll<0) {
            	g.drawRegion(arrowImage, 0, 0, 11, 7, 0, GameData.stepCounter/2, listY-5+cursorBlink, Graphics.HCENTER | Graphics.TOP);
            }
            // The down marker is shown when the rows plus the scroll extend past listHeight.
            if( ( tradeList.length * GameUtils.lineHeight)+listScroll>listHeight) {
            	g.drawRegion(arrowImage, 11, 0, 11, 7, 0, GameData.stepCounter/2, listY+listHeight + cursorBlink, Graphics.HCENTER | Graphics.TOP);
            }
      
            
            
			g.setColor(0);

			// While no confirmation is open, the footer scrolls the selected entry's note; buying
			// adds the owned count in brackets when it is above zero.
			if (tradeMode == 1 || tradeMode == 2) {
				if(confirmState==0){
					// 绘制物品说明
					if (tradeList[tradeCursor][0] - 1 < GameData.itemNotes.length) {
						String cnt = "";
						if (tradeMode == 1 && ownedCounts[tradeCursor] > 0) {
							cnt = "(" + ownedCounts[tradeCursor] + ")";
						}
						
						// A price of zero or less marks the entry as not for sale in its note; in
						// sell mode that covers items whose id has no sell price.
						if (tradeList[tradeCursor][1] > 0) {
							GameUtils.drawScrollingText(g, GameData.itemNotes[tradeList[tradeCursor][0] - 1]+cnt, GameData.elapsedTicks - 4, 1);
						} else {
							GameUtils.drawScrollingText(g, GameData.itemNotes[tradeList[tradeCursor][0] - 1]+"(非卖品)"+cnt, GameData.elapsedTicks - 4, 1);
						}

					}
				}
				
			} else if (tradeMode == 3 || tradeMode == 4) {	//装备
				if(confirmState==0){
					String cnt = "";
					if (tradeMode == 3 && ownedCounts[tradeCursor] > 0) {
						cnt = "(" + ownedCounts[tradeCursor] + ")";
					}					
					GameUtils.drawScrollingText(g, GameData.role_equipNotes[tradeList[tradeCursor][0] - 1]+cnt, GameData.elapsedTicks - 4, 1);
				}
				
			}
			
        	//绘制单价
        	g.setColor(0);
        	// Unit and total price sit in two lines above the footer; the total is the unit price
        	// times tradeCount.
        	g.drawString("单价:"+tradeList[tradeCursor][1], 90, GameData.elapsedTicks-(GameUtils.font.getHeight()<<2)-5, Graphics.LEFT | Graphics.TOP);
        	
        	//绘制总价
        	g.drawString("总价:"+tradeList[tradeCursor][1]*tradeCount, 90, GameData.elapsedTicks-GameUtils.font.getHeight()*3-5, Graphics.LEFT | Graphics.TOP);
        	
        	
        	//绘制资金不足的信息
        	if (showCoinWarning) {
            	// When showCoinWarning is set in a buy mode and the selected unit price exceeds
            	// GameData._money, a red notice is drawn.
            	if(tradeList!=null) {
            		if(tradeMode == 1 || tradeMode == 3) {
                    	if (tradeList[tradeCursor][1] > GameData._money) {
                    		GameUtils.drawOutlinedString(g, "金钱不足无法购买！", GameData.stepCounter/2, GameData.elapsedTicks/2+70, 0xff0000, 0xffffff, Graphics.BOTTOM | Graphics.HCENTER);
            			}  
            		}
            	}
        	}
        	
        	
        	// Confirmation replaces the note with the total and a buy or sell question, moved down
        	// 8 pixels on screens at most 160 high.
        	if (confirmState == 1) {			
        		if(tradeMode == 1) { // 物品购买
        			g.drawString("一共"+tradeList[tradeCursor][1]*tradeCount+"元,是否买入？", 7, GameData.elapsedTicks-22+(GameData.elapsedTicks<=160?8:0), Graphics.LEFT|Graphics.TOP);
        		}else if(tradeMode == 3){ //装备购买
        			g.drawString("一共"+tradeList[tradeCursor][1]*tradeCount+"元,是否买入？", 7, GameData.elapsedTicks-22+(GameData.elapsedTicks<=160?8:0), Graphics.LEFT|Graphics.TOP);
        		}else if(tradeMode == 2){ //道具出售
        			g.drawString("一共"+tradeList[tradeCursor][1]*tradeCount+"元,是否卖出？", 7, GameData.elapsedTicks-22+(GameData.elapsedTicks<=160?8:0), Graphics.LEFT|Graphics.TOP);
        		}else if(tradeMode == 4){ //装备出售
        			g.drawString("一共"+tradeList[tradeCursor][1]*tradeCount+"元,是否卖出？", 7, GameData.elapsedTicks-22+(GameData.elapsedTicks<=160?8:0), Graphics.LEFT|Graphics.TOP);
        		}
        		
    			// confirmChoice 1 outlines yes and puts the cursor at x 165; otherwise no is
    			// outlined and the cursor moves to x 185.
    			if (confirmChoice == 1) {
    				/******************** 选择文本绘制 ********************/
    				GameUtils.drawOutlinedString(g, "是", 180, GameData.elapsedTicks-(GameUtils.font.getHeight()<<2)+22 ,0xe36426, 0xffffff, Graphics.BOTTOM|Graphics.RIGHT);     //绘制选中“是”选项
                    g.setColor(0x000000);
    				g.drawString("否", 200, GameData.elapsedTicks-(GameUtils.font.getHeight()<<2)+22 ,Graphics.BOTTOM|Graphics.RIGHT);	//绘制“否”选项
    				
    				g.drawImage(cursorImage, 105+cursorBlink+60, GameData.elapsedTicks-(GameUtils.font.getHeight()<<2)+22, Graphics.BOTTOM|Graphics.RIGHT);
    			} else {
    				/******************** 选择文本绘制 ********************/
    				g.setColor(0x000000);
    				g.drawString("是", 180, GameData.elapsedTicks-(GameUtils.font.getHeight()<<2)+22 ,Graphics.BOTTOM|Graphics.RIGHT);     //绘制“是”选项
    				GameUtils.drawOutlinedString(g, "否", 200, GameData.elapsedTicks-(GameUtils.font.getHeight()<<2)+22 ,0xe36426, 0xffffff, Graphics.BOTTOM|Graphics.RIGHT); //绘制选中“否”选项
    				
    				g.drawImage(cursorImage, 125+cursorBlink+60, GameData.elapsedTicks-(GameUtils.font.getHeight()<<2)+22, Graphics.BOTTOM|Graphics.RIGHT);
    			}
    			return;
    		}
            
            
            return;
        }else if(state== 12 ) { //角色列表
            
            // Role roster: names on the left and levels on the right, a scrolling list, and a
            // detail line at the bottom.
            GameMenu.drawHeaderBar(g, 0, 0);    //顶部分割条
            GameMenu.drawHeaderBar(g, 0, GameData.elapsedTicks - GameUtils.font.getHeight() - 8);	//底部分割条
            
            g.setColor(0);
             if(caption!=null){
         		g.drawString(caption, 9, 3, Graphics.TOP | Graphics.LEFT);	//分区标题
             }
             
             g.setColor(highlightColor);
             // Column headings sit one line above the list in the highlight colour.
             g.drawString("名字", listX, listY-GameUtils.lineHeight, Graphics.TOP|Graphics.LEFT);
             g.drawString("等级", listX+listWidth, listY-GameUtils.lineHeight, Graphics.TOP|Graphics.RIGHT);
             g.setColor(0);
             
             // 保存剪切区域
             savedClipX = (short) g.getClipX();
             savedClipY = (short) g.getClipY();
             savedClipWidth = (short) g.getClipWidth();
             savedClipHeight = (short) g.getClipHeight();

             
             // Keeps the charIndex row visible, using the cursor image height as the row's bottom
             // margin.
             int tty = listY + (charIndex * GameUtils.lineHeight) + listScroll;
             if(tty < listY) {
             	int vmy = listY - tty;
             	int mpy = 0;
             	if(vmy%GameUtils.lineHeight>0){
             		mpy = (int)vmy/GameUtils.lineHeight + 1;
             	}else{
             		mpy = (int)vmy/GameUtils.lineHeight;
             	}
                 this.listScroll +=  (GameUtils.lineHeight *  mpy);
             } else if((tty + cursorImage.getHeight()) > (listY+listHeight)) {
             	int vmy = tty + cursorImage.getHeight() - listY - listHeight;
             	int mpy = 0;
             	if(vmy%GameUtils.lineHeight>0){
             		mpy = (int)vmy/GameUtils.lineHeight + 1;
             	}else{
             		mpy = (int)vmy/GameUtils.lineHeight;
             	}
                 this.listScroll -= (GameUtils.lineHeight * mpy);
             }

             g.setClip(listX, listY, listWidth, listHeight);	             
             g.translate(0, listScroll);
    			for (int i = 0; roleIds != null &&  i < roleIds.length; i++) {        				
    				// Names are looked up by role id minus one; the level is stats[0] of the
    				// matching teamRolesData entry, the same value drawLevel shows.
    				g.drawString(GameData.role_typeNames[roleIds[i]-1], listX, (listY + GameUtils.lineHeight * i), Graphics.TOP | Graphics.LEFT);
    				g.drawString(String.valueOf(GameData.teamRolesData[i].stats[0]), listX+listWidth, (listY + GameUtils.lineHeight * i), Graphics.TOP | Graphics.RIGHT);
    			}
             
             //反向平移
            g.translate(0, -listScroll);
        	g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);   //重置剪切
              
            
            g.setColor(0);
            
            //绘制角色详情
            g.setClip(6,GameData.elapsedTicks - 4 - GameUtils.font.getHeight(),GameData.stepCounter-12,GameUtils.font.getHeight());
            // The detail line is clipped to a one-line strip near the bottom and shows experience
            // (stats 1/2), health (3/4) and magic (5/6).
            if(GameData.teamRolesData !=null) {
            	StringBuffer b = new StringBuffer();
            	b.append("经验:"+GameData.teamRolesData[charIndex].stats[1]+"/"+GameData.teamRolesData[charIndex].stats[2]);
            	b.append(",生命:"+GameData.teamRolesData[charIndex].stats[3]+"/"+GameData.teamRolesData[charIndex].stats[4]);
            	b.append(",魔法:"+GameData.teamRolesData[charIndex].stats[5]+"/"+GameData.teamRolesData[charIndex].stats[6]);
            	GameUtils.drawScrollingText(g, b.toString(), GameData.elapsedTicks -4, 1);
            }
            
            g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
            
            if(listScroll<0) {
            	// Arrows are drawn after the clip is restored, just outside the list box.
            	g.drawRegion(arrowImage, 0, 0, 11, 7, 0, listX + listWidth/2, listY - 5+cursorBlink, Graphics.HCENTER | Graphics.TOP);
            }
            if( roleIds != null && (roleIds.length*GameUtils.lineHeight)+listScroll>listHeight) {
            	g.drawRegion(arrowImage, 11, 0, 11, 7, 0, listX + listWidth/2, listY+listHeight + cursorBlink, Graphics.HCENTER | Graphics.TOP);
            }
            
            //绘制选择光标
            if (roleIds != null && cursorImage != null) {
            	// The cursor's y adds listScroll by hand because the translation has already been
            	// undone.
            	g.drawImage(cursorImage, listX + cursorBlink,5 + listY + (GameUtils.lineHeight * charIndex) + listScroll, Graphics.TOP|Graphics.RIGHT);
            }
            
            
            return;
        } else if (state ==14 ) { //角色详情
        	// Role details for teamRolesData[charIndex]: card at the top-left, then the attribute
        	// panel at y 55, three slot names and a skill grid.
        	drawPartyCard(g, GameData.teamRolesData[charIndex], 5, 5);
        	
        	if(subState == 1){ //属性
        		// Totals are 14 pixels apart from y 57, right-aligned 45 pixels right of listX.
        		g.drawImage(paramsImage, listX, 55, Graphics.LEFT | Graphics.TOP);
        		byte drawY = (byte) GameUtils.font.getHeight(); 
        		GameUtils.drawNumber(g, GameData.teamRolesData[charIndex].sumStatsA(), listX+45, 57, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, GameData.teamRolesData[charIndex].sumStatsB(), listX+45, 71, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, GameData.teamRolesData[charIndex].sumStatsC(), listX+45, 85, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, GameData.teamRolesData[charIndex].sumStatsD(), listX+45, 99, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, GameData.teamRolesData[charIndex].sumStatsE(), listX+45, 113, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		GameUtils.drawNumber(g, GameData.teamRolesData[charIndex].sumStatsF(), listX+45, 127, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        		//绘制装备icon
        		for (int i = 0; i < 3; i++) {
                    g.drawRegion(equipIcon, i*13, 0, 13, 13, 0, listX+52, 55+i*drawY, Graphics.TOP | Graphics.LEFT);
				}
        		
        		//绘制装备名字
        		g.setColor(0);
        		// Names of filled slots are drawn in black beside the three slot icons.
        		for (int i = 0; i < 3; i++) {
        			if (GameData.teamRolesData[charIndex].equipIds[i]>0) {
        				g.setColor(0);
        				g.drawString(GameData.teamRolesData[charIndex].equips[i].name , listX + 67 , 54+i*drawY, Graphics.TOP | Graphics.LEFT);
					}
				}
        		
    			savedClipX = (short) g.getClipX();
    			savedClipY = (short) g.getClipY();
    			savedClipWidth = (short) g.getClipWidth();
    			savedClipHeight = (short) g.getClipHeight();
    					
                int bx = this.listX;
                int by = this.listY;
                int bw = this.listWidth;
                int bh = this.listHeight;

                g.setClip(bx,by,bw,bh);
                // The scroll follows the grid row of the selection, selectedSkill / columnCount,
                // instead of its index.
                int ty = by + ((selectedSkill/this.columnCount) * GameUtils.lineHeight) + listScroll;
                if(ty < by) {
                	int vmy = by - ty;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.listScroll +=  (GameUtils.lineHeight *  mpy);
                } else if((ty+10) > (by+bh)) {
                	int vmy = ty+10 - by - bh;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.listScroll -= (GameUtils.lineHeight * mpy);
                }
                g.translate(0, listScroll);
                
                // The skill grid, its arrows and its note appear only on screens wider than 128.
                if(GameData.stepCounter > 128) {  // 宽屏技能图标及名称
                	for (int i = 0; GameData.teamRolesData[charIndex].skills != null && i < GameData.teamRolesData[charIndex].skills.length; i++) {

                        if (selectedSkill == i) {
                            g.setColor(highlightColor);
                        }else{
                            g.setColor(0);
                        }

                        if(GameData.teamRolesData[charIndex].skills[i].effectType==1) {  //绘制统率技能标识
                        	// Skill i goes to column i % columnCount and row i / columnCount. With
                        	// 3 columns, skill 4 lands in column 1 of row 1, that is columnWidth
                        	// pixels right and one line down.
                        	g.drawRegion(skillIcon, 26, 0, 13, 13, 0, listX+ (i%columnCount) * columnWidth, listY + 2 + (i/this.columnCount ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }else if(GameData.teamRolesData[charIndex].skills[i].effectType==2) { //绘制群攻技能标识
                        	g.drawRegion(skillIcon, 0, 0, 13, 13, 0, listX+ (i%columnCount) * columnWidth, listY + 2 + (i/this.columnCount ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }else if(GameData.teamRolesData[charIndex].skills[i].effectType==3) { //绘制群补技能标识
                        	g.drawRegion(skillIcon, 13, 0, 13, 13, 0, listX+ (i%columnCount) * columnWidth, listY + 2 + (i/this.columnCount ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);
                        }
                        
                        if (selectedSkill == i) { //绘制技能名字
                            GameUtils.drawOutlinedString(g, GameData.teamRolesData[charIndex].skills[i].name, listX+15 + (i%columnCount) * columnWidth, listY + (i/this.columnCount ) * GameUtils.lineHeight, 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);  
                        }else{
                        	g.setColor(0);
                        	g.drawString(GameData.teamRolesData[charIndex].skills[i].name, listX+15 + (i%columnCount) * columnWidth, listY + (i/this.columnCount ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);  
                        }	                
                    }
                    
                  //反向平移
                    g.translate(0, -listScroll);
                    g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
                    
                    if(listScroll<0) {
                        g.drawRegion(arrowImage, 0, 0, 11, 7, 0, listX + listWidth/2 - listX/2, listY - 8+cursorBlink, Graphics.LEFT | Graphics.TOP);
                    }
                    // Rows needed are the skill count divided by columnCount, rounded up.
                    if(GameData.teamRolesData[charIndex].skills != null && (((int)GameData.teamRolesData[charIndex].skills.length/this.columnCount + (GameData.teamRolesData[charIndex].skills.length % this.columnCount == 0 ? 0 : 1)) * GameUtils.lineHeight)+listScroll>listHeight) {
                    	g.drawRegion(arrowImage, 11, 0, 11, 7, 0, listX + listWidth/2, listY+listHeight + cursorBlink, Graphics.HCENTER | Graphics.TOP);
                    }
                    

                    //绘制底部技能说明
                    if(GameData.teamRolesData[charIndex].skills != null && selectedSkill >= 0) {
                    	 // The bottom bar scrolls the note of the selected skill.
                    	 g.setColor(0x000000);
                       
                         GameMenu.drawHeaderBar(g, 0, GameData.elapsedTicks-GameUtils.font.getHeight()-8);
                         
                         StringBuffer b = new StringBuffer();
                 	    b.append(GameData.teamRolesData[charIndex].skills[selectedSkill].note);    
                 	    GameUtils.drawScrollingText(g, b.toString(), GameData.elapsedTicks -4, 1);
                	}
				}
				
				return;
			}        	

       
        } else if (state == 16 ) { //技能列表
            // Skill catalogue: every entry of role_skillNames, numbered from 1, in a
            // listColumns-wide grid of columnWidthB cells.
            GameMenu.drawHeaderBar(g, 0, 0);    //顶部分割条
            GameMenu.drawHeaderBar(g, 0, GameData.elapsedTicks - GameUtils.font.getHeight() - 8);	//底部分割条

        	GameUtils.font.getHeight();
	        if(GameData.role_skillNames!=null){
	        	savedClipX = (short) g.getClipX();
    			savedClipY = (short) g.getClipY();
    			savedClipWidth = (short) g.getClipWidth();
    			savedClipHeight = (short) g.getClipHeight();
    			g.setClip(listX, listY, listWidth, listHeight);

                // As in state 14, scrolling follows the grid row selectedIndex / listColumns.
                int ty = listY + ((this.selectedIndex/listColumns) * GameUtils.lineHeight) + listScroll;
                if(ty < listY) {
                	int vmy = listY - ty;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.listScroll +=  (GameUtils.lineHeight *  mpy);
                } else if((ty+10) > (listY+listHeight)) {
                	int vmy = ty+10 - listY - listHeight;
                	int mpy = 0;
                	if(vmy%GameUtils.lineHeight>0){
                		mpy = (int)vmy/GameUtils.lineHeight + 1;
                	}else{
                		mpy = (int)vmy/GameUtils.lineHeight;
                	}
                    this.listScroll -= (GameUtils.lineHeight * mpy);
                }
                g.translate(0, listScroll);

	     
	        	for (int i = 0; GameData.role_skillNames != null && i < GameData.role_skillNames.length; i++) {
	                if (selectedIndex == i) { //绘制技能名字
	                    // The selected entry is outlined in orange; others are black, each
	                    // prefixed with its 1-based number.
	                    GameUtils.drawOutlinedString(g, (i+1)+"："+GameData.role_skillNames[i],  listX + 5 + (i%listColumns) * columnWidthB, listY + (i/listColumns ) * GameUtils.lineHeight, 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);  
	                }else{
	                	g.setColor(0);
	                	g.drawString((i+1)+"："+GameData.role_skillNames[i],  listX + 5 + (i%listColumns) * columnWidthB, listY + (i/listColumns ) * GameUtils.lineHeight, Graphics.TOP | Graphics.LEFT);  
	                }	                

	        	}
	        	  //反向平移
                g.translate(0, -listScroll);
                g.setClip(savedClipX,savedClipY,savedClipWidth,savedClipHeight);
	        	
                if(listScroll<0) {
                	g.drawRegion(arrowImage, 0, 0, 11, 7, 0, listX + listWidth/2, listY - 8+cursorBlink, Graphics.LEFT | Graphics.TOP);
                }
                
                // Rows needed are the name count divided by listColumns, rounded up.
                if((GameData.role_skillNames == null ? 0:(((int)GameData.role_skillNames.length/this.listColumns + (GameData.role_skillNames.length % listColumns == 0 ? 0 : 1)) * GameUtils.lineHeight)+listScroll)>listHeight) {
                	g.drawRegion(arrowImage, 11, 0, 11, 7, 0, (listX + listWidth/2) - listX/2, listY + listHeight + cursorBlink, Graphics.LEFT | Graphics.TOP);
                }
                
               
	        	g.setColor(0);
                // The footer scrolls the note at the same index as the selected name.
                if (GameData.role_skillNames != null && selectedIndex < GameData.role_skillNames.length && selectedIndex < GameData.role_skillNames.length) {
                    StringBuffer b = new StringBuffer();
                    b.append(GameData.role_skillNotes[selectedIndex]);

                    GameUtils.drawScrollingText(g, b.toString(), GameData.elapsedTicks -4, 1);
                }
	        }
        }
        
        /************** 绘制其它菜单 结束**************************/
        
        return;
    }

/**
 * Draws the save confirmation image centred while showSaveIcon is set. It counts saveIconTimer
 * down once per call and, at zero or below, clears the flag and drops the image so it reloads next
 * time.
 */
private void drawSaveIcon(Graphics g) {
		if (showSaveIcon ) {
			if(saveBarImage==null) {
				saveBarImage = GameUtils.loadImage("/sys/savebar_ok.ps"); 
			}
			
			if(saveBarImage!=null) {
				g.drawImage(saveBarImage, GameData.stepCounter/2, GameData.elapsedTicks/2, Graphics.HCENTER | Graphics.VCENTER);
			}
			
			// The timer counts render calls, so the icon stays up for as many frames as
			// saveIconTimer started with.
			saveIconTimer--;
			if(saveIconTimer<=0) {
				showSaveIcon = false;
				saveBarImage = null;
			}
		}
	}

    /**
     * Money box: a 55 by 17 rounded box from x-27, a coin icon near its left edge and
     * GameData._money right-aligned at x+28.
     */
    private void drawCoinBox(Graphics g, int x, int y){
    	//绘制金币框
        g.setColor(0xddddcc);
        g.fillRoundRect(x-27,y,55,17,4,4);
        g.setColor(0x333355);
        g.drawRoundRect(x-27,y, 55,17,4,4);
        g.setColor(0xc33a36);
        
        if(coinImage==null) {
        	coinImage = GameUtils.loadImage("/sys/coin.png");
        }
        
        // The coin image loads on first use; anchor 20 is TOP plus LEFT.
        g.drawImage(coinImage,(x-25),y+3,20);
        
        // 绘制金币数量
        GameUtils.drawNumber(g, GameData._money,(x+28),y+5,whiteNumbers,7, 7,Graphics.TOP | Graphics.RIGHT);		
    }
    
    
    /**
	 * 画整屏宽的圆角底条
	 * @param g 画笔
	 * @param x 未使用
	 * @param y 底条的上边坐标
	 */
	public static void drawHeaderBar(Graphics g, int x, int y) {
		// Full screen width from x 0 whatever x is passed; its height is the font height plus 8.
		g.setColor(0xc9cda6);
        g.fillRoundRect(0, y, GameData.stepCounter, GameUtils.font.getHeight()+8,4,4);
        g.setColor(0x000000);
        g.drawRoundRect(0, y, GameData.stepCounter, GameUtils.font.getHeight()+8,4,4);
	}
    
    /**
     * Draws an actor's name, HP/MP/EXP bars and level. Screens narrower than 176 use a compact
     * text layout; wider screens show the portrait with the name beneath it.
     */
    private void drawPartyCard(Graphics g, Actor actor, int x, int y) {
        	// Compact layout: name at (x,y), bars 18 pixels lower and 60 wide, and the level
        	// pinned 45 pixels from the right screen edge.
        	if(GameData.stepCounter<176) {	//小屏幕文本
        		g.setColor(0);
            	g.drawString(actor.label, x, y, Graphics.TOP | Graphics.LEFT);
               //绘制属性条
            	drawStatBars(g, actor, whiteNumbers, 60, x, y + 18);
                //绘制图标和等级
                drawLevel(g, actor, GameData.stepCounter - 45, y+3);
                return;
        	}else if(GameData.stepCounter>=176){	//大屏幕绘制头像和文本
        		
        		// With a portrait, the name goes under it, centred when the portrait is wider than
        		// the name and left-aligned otherwise; with no portrait, the name sits at the top.
        		if(actor.image!=null) {
                    g.drawImage(actor.image, x, y + 3, Graphics.TOP | Graphics.LEFT);
                    if(actor.image.getWidth() > GameUtils.font.stringWidth(actor.label)) {
                    	GameUtils.drawOutlinedString(g, actor.label, x + actor.image.getWidth()/2, y + 3 + actor.image.getHeight(), 0xe36426, 0xffffff, Graphics.TOP | Graphics.HCENTER);
                    }else {
                    	GameUtils.drawOutlinedString(g, actor.label, x, y + 3 + actor.image.getHeight(), 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);
                    }                   
                    
                }else {
                	GameUtils.drawOutlinedString(g, actor.label, x, y, 0xe36426, 0xffffff, Graphics.TOP | Graphics.LEFT);
                }
            	
                // The bars are offset right by the pixel width of a four-character sample string
                // plus 7, whatever the name's width.
                drawStatBars(g, actor, whiteNumbers, 60, x + GameUtils.font.stringWidth("近日春山")+7, y + 20);
                
                // The level goes under the portrait, or 21 pixels down when there is none.
                drawLevel(g, actor, x, y + 21+ (actor.image == null ? 0 : actor.image.getHeight()));
        	}
    }
    
    /**
     * Level icon at (x,y) with stats[0] right-aligned 30 pixels to the right.
     */
    private void drawLevel(Graphics g, Actor actor, int x, int y) {
    	g.drawImage(levelIcon, x, y, Graphics.LEFT | Graphics.TOP);
    	GameUtils.drawNumber(g, actor.stats[0], x + 30, y + 1, whiteNumbers, 7,7,Graphics.TOP | Graphics.RIGHT);
    	
    }

    /**
     * Draws up to three 60-pixel bars with current and maximum values. Each fill length is current
     * * (width - 2) / maximum in integer arithmetic; for example, width 60 with 30 of 100 HP gives
     * 1740 / 100 = 17 pixels.
     */
    public static void drawStatBars(Graphics g, Actor actor, Image whiteNumbers, int width, int x, int y) {
        // Stats 3/4 are HP, 5/6 MP and 1/2 experience; each maximum is used as a divisor.
        short hpRatio = (short)(actor.stats[3] * (width-2) / actor.stats[4]);
        short mpRatio = (short)(actor.stats[5] * (width-2) / actor.stats[6]);
        short expRatio = (short)(actor.stats[1] * (width-2) / actor.stats[2]);

        // HP, MP and experience bars sit 8, 21 and 34 pixels below y, each 3 pixels tall, with
        // numbers drawn above them.
        int hy = y + 8;
        int my = y + 21;
        int ey = y + 34;
        
		// The experience row is left out when the canvas battle mode is 4.
		if(MainCanvas.instance.battle.mode != 4){
	        if(expIcon == null) {
	        	expIcon = GameUtils.loadImage("/sys/exp.png");
	        }

	        //绘制Exp图标
	        g.drawImage(expIcon, x-expIcon.getWidth(), ey-5, Graphics.LEFT | Graphics.TOP);

	        // A short slanted line between the two numbers acts as the separator between current
	        // and maximum.
	        g.drawLine(x + width/2-2, y + 32, x + width/2+2, y + 28);

	        //经验条背景
	        g.drawRect(x, ey, width, 3);
	        g.setColor(0x81a8ed);
	        g.drawLine(x+1, ey+1, x+1 + width-2, ey+1);
	        g.drawLine(x+1, ey+2, x+1 + width-2, ey+2);

	        //绘制经验指示色
	        if (expRatio > 0) {
	            g.setColor(0x396c63);
	            g.drawLine(x+1, ey+1, x+1+expRatio, ey+1);
	            g.setColor(0x9f01f0);
	            g.drawLine(x+1, ey+2, x+1+expRatio, ey+2);
	        }  

	        // 绘制当前经验
	        GameUtils.drawNumber(g, actor.stats[1], x+width/2-3, y + 26, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
	        // 绘制经验上限
	        GameUtils.drawNumber(g, actor.stats[2], x + width, y + 26, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
		}

        
        // The HP and MP icons are static and reload here if releaseResources has cleared them.
        if(hpIcon == null) {
        	hpIcon = GameUtils.loadImage("/sys/hp.png");
        }
        
        if(mpIcon == null) {
        	mpIcon = GameUtils.loadImage("/sys/mp.png");
        }

        //绘制HP图标
        g.drawImage(hpIcon, x-hpIcon.getWidth(), hy-5, Graphics.LEFT | Graphics.TOP);

        //绘制MP图标
        g.drawImage(mpIcon, x-mpIcon.getWidth(), my-5, Graphics.LEFT | Graphics.TOP);

        // Separators for the HP and MP numbers, drawn in the same dark colour.
        g.setColor(0x360100);
        g.drawLine(x + width/2-2, y + 6, x + width/2+2, y + 2);
        g.drawLine(x + width/2-2, y + 19, x + width/2+2, y + 15);

        //体力条背景
        g.setColor(87, 32, 12);
        g.drawRect(x, hy, width, 3);
        //MP条背景
        g.drawRect(x, my, width, 3);

        //绘制底色
        g.setColor(0xa39221);
        g.drawLine(x+1, hy+1, x+1 + width-2, hy+1);
        g.drawLine(x+1, hy+2, x+1 + width-2, hy+2);

        g.setColor(0xf1e28d);
        g.drawLine(x+1, my+1, x+1 + width-2, my+1);
        g.drawLine(x+1, my+2, x+1 + width-2, my+2);

        //绘制指示色
        if (hpRatio > 0) {
            // The filled part is drawn only for a positive length, so an empty bar keeps its
            // background colours.
            g.setColor(0xff7676);
            g.drawLine(x+1, hy+1, x+1+hpRatio, hy+1);
            g.setColor(0x004e3f);
            g.drawLine(x+1, hy+2, x+1+hpRatio, hy+2);
        }
        if (mpRatio > 0) {
            g.setColor(0xa3a427);
            g.drawLine(x+1, my+1, x+1+mpRatio, my+1);
            g.setColor(0x9fc1ff);
            g.drawLine(x+1, my+2, x+1+mpRatio, my+2);
        }    

        // Current values are right-aligned three pixels left of the bar's middle, maximums at its
        // right end.
        GameUtils.drawNumber(g, actor.stats[3], x+width/2-3, y, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        GameUtils.drawNumber(g, actor.stats[4], x + width, y, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        GameUtils.drawNumber(g, actor.stats[5], x+width/2-3, y + 13, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
        GameUtils.drawNumber(g, actor.stats[6], x + width, y + 13, whiteNumbers, 7, 7, Graphics.TOP | Graphics.RIGHT);
    }
    
    /**
     * Builds the screen for the current state: grid widths, the overlay animation, the loading
     * art, then geometry, lists and images per state. It clears ready at the start and sets it at
     * the end, so callers must set state first.
     */
    public final void initLayout() {
        ready = false;
        // Skill cell width is 15 for the icon, five character widths and a 10-pixel gap. With
        // 12-pixel characters that is 85, and a 240-wide screen fits 2 columns.
        columnWidth = (short) (15 + GameUtils.font.stringWidth("字") *5 + 10);  //每个技能占用的宽度
        columnCount = (byte) (GameData.stepCounter/columnWidth);
        // Catalogue cell width is 15 plus four character widths plus 35; with 12-pixel characters
        // that is 98, giving 2 columns on a 240 screen.
        columnWidthB = (short) (15 + (GameUtils.font.stringWidth("字")<<2) + 35);  //每项占用的宽度
        listColumns = (byte) (GameData.stepCounter/columnWidthB);
        
        
        
        // A fresh animation actor is built each time and centred on the screen; the animation
        // plays only when the MIDlet's cutSpLibImg flag is set.
        overlayMenu = null;
		AnimData animData = new AnimData();
		animData.load("/sys/systemmenu.ani");
		animData.setResourcePath("/sys/");

		if (GameMIDlet.instance.cutSpLibImg) {
			animData.play();
		}
		overlayMenu = new FrameActor();
		overlayMenu.frameData = animData;
		overlayMenu.setFrame(0);

		overlayMenu.posX = (short) (GameData.stepCounter / 2);
	    overlayMenu.posY = (short) (GameData.elapsedTicks / 2);
	    
	    loadingImage = GameUtils.loadImage("/sys/loadImage.png");
        
        System.gc();
        
        // States 5, 7 and 10 set no list geometry, so they reuse whatever the previous screen
        // left.
        switch (state) {
        
            case 1://主菜单
            	loadPortraits();

                break;

            case 2://角色状态
                
                // The attribute panel image loads once and is kept until releaseResources; the
                // status screen starts on the first actor in substate 1.
                if(paramsImage == null) {
                    paramsImage = GameUtils.loadImage("/sys/info_params.ps");
                }
                subState = 1;
                selectedSkill = 0;
                partyIndex = 0;
                
                // 属性列表区域
                listX = 105;
                // The box height is screen height minus 105, and its top sits at 130.
                listY = 130;
                listWidth = (short) (GameData.stepCounter - 20);
                listHeight = (short) (GameData.elapsedTicks - 105);
                listScroll = 0;
                break;
            case 3://角色列表
            	loadPortraits();
            	
            	partyIndex = 0;
        		selectedSkill = 0;
        		
        		break;
            case 4://技能选择
            	loadPortraits();
            	
            	// 构建可用技能列表
                if (party[partyIndex].skills != null) {
                    // Copies each skill's id so later screens can index the global skill tables;
                    // an actor with no skills keeps the previous skillList.
                    skillList = new byte[party[partyIndex].skills.length];
                    for (int k = 0; k < party[partyIndex].skills.length; k++) {
                        skillList[k] = (byte) party[partyIndex].skills[k].skillId;
                    }
                }
                
                // 技能列表区域
                listX = 100;
                listY = 130;
                listWidth = GameData.stepCounter;
                // The box is four lines tall.
                listHeight = (short) (GameUtils.lineHeight<<2);
                listScroll = 0;
            	break;
            case 5: //技能对象选择
            	loadPortraits();
            	break;
            case 6: //道具
            	// Items are refreshed from storage before the seven-line list is shown.
            	GameData.loadItems();
            	
                listX = 110;
                listY = 60;
                listWidth = (short) (GameData.stepCounter - 20);
                listHeight = (short) ( GameUtils.lineHeight * 7);
                listScroll = 0;
            	break;
            case 7: //道具对象选择
            	loadPortraits();
            	break;
            case 8: //装备
            	loadPortraits();
            	
            	if(paramsImage == null) {
                    paramsImage = GameUtils.loadImage("/sys/info_params.ps");
                }
            	
                partyIndex = 0;
        		slotIndex = 0;
        		
        		// Candidates are rebuilt for the first actor before substate 6 shows the slot
        		// cursor.
        		refreshCandidates();
        
        		subState = 6;

                listX = 105;
                listY = 180;
                listWidth = GameData.stepCounter;
                // Height is rounded down to whole lines. With screen height 208 and lineHeight 16:
                // (208 - 140) / 16 = 4, so 64.
                listHeight = (short)( ((GameData.elapsedTicks - 140) / GameUtils.lineHeight) * GameUtils.lineHeight) ;
                
                // Narrow screens get room for one line plus 2 pixels; one device model name
                // overrides this with three lines.
                if(GameData.stepCounter<176) {
                	listHeight = (short)(GameUtils.lineHeight+2);
                }
                
                if(GameMIDlet.instance.modelName!=null && GameMIDlet.instance.modelName.equals("K1")) {
                	listHeight = (short)(GameUtils.lineHeight*3);
                }
                               
                listScroll = 0;

                //装备选择框
                subListWidth = (short) (GameUtils.font.stringWidth("字") * 5);
                // The candidate box is five characters wide and three lines plus 6 tall, starting
                // at x 130; it is placed higher on narrow screens.
                subListHeight = (short) (GameUtils.lineHeight*3+6);
                
                subListX = 130;
                if(GameData.stepCounter<176) {
                	 subListY = 112;
                }else {
                	 subListY = 165;
                }

                subListScroll = 0;
            	break;
            case 9: //系统菜单

                // Credits and version lines are parsed once from the text resource between their
                // start and end markers, wrapped to screen width minus 10, and kept for later
                // openings.
                if(aboutLines==null){

                    String ab = GameUtils.readResourceText("/txt/about.txt");

                    aboutLines = GameUtils.splitAndWrap(
                            GameUtils.between(ab,"staff:","staffEnd")
                    ,"\r\n",GameData.stepCounter-10);

                    versionLines = GameUtils.splitAndWrap(
                            GameUtils.between(ab,"ver:","verEnd")
                    ,"\r\n",GameData.stepCounter-10);
                }


                // The item list is built once. The music toggle appears only when music is
                // allowed, and the second toggle only when the battle has an extra option; render
                // places their on/off words by this same order.
                if (GameMIDlet.instance.allowMusic) {

                    if (menuItems == null) {
                        if(GameMIDlet.instance.gameCanvas.battle.extraOption!=null) {
                        	menuItems = new String[]{"储存进度"
                                    , "音乐开关"
                                    , "贴示开关"
                                    , "游戏帮助"
                                    , "返回主菜单"};
                        }else {
                            menuItems = new String[]{"储存进度"
                                    , "音乐开关"
                                    , "制作人员"
                                    , "版本说明"
                                    , "返回主菜单"};
                        }
                    }
                }else {
                    if (menuItems == null) {
                    	if(GameMIDlet.instance.gameCanvas.battle.extraOption!=null) {
                    		menuItems = new String[]{"储存进度"
                                    , "贴示开关"
                                    , "游戏帮助"
                                    , "返回主菜单"};
                    	}else {
                            menuItems = new String[]{"储存进度"
                                , "制作人员"
                                , "版本说明"
                                , "返回主菜单"};
                    	}
                    }
                }

                break;
            case 11://商店
            	// Buy and sell modes share the same five-line box at (5,60); item modes also
            	// reload the inventory first.
            	if(tradeMode == 1 || tradeMode==2) { //道具
            		GameData.loadItems();
            		
                    listX = 5;
                    listY = 60;
                    listWidth = (short) (GameData.stepCounter - 5);
                    listHeight = (short) ( GameUtils.lineHeight * 5);
                    listScroll = 0;
            	}else if(tradeMode ==3 || tradeMode ==4){	//装备
            		listX = 5;
                    listY = 60;
                    listWidth = (short) (GameData.stepCounter - 5);
                    listHeight = (short) ( GameUtils.lineHeight * 5);
                    listScroll = 0;
                    
            	}
            	break;

            case 12: // 角色列表
                
                listX = 20;
                // The roster list starts two font heights plus 16 down, leaving room for the
                // header bar and column headings.
                listY = (short)(16 + (GameUtils.font.getHeight()<<1));
                listWidth = (short) (GameData.stepCounter - 40);
                // Height is rounded down to whole lines after leaving four font heights plus 16
                // for the bars.
                listHeight = (short) (((GameData.elapsedTicks - (GameUtils.font.getHeight()<<2) - 16) / GameUtils.lineHeight) * GameUtils.lineHeight);
                
                listScroll = 0;

                break;
          case 14://角色详情
        	   
                if(paramsImage == null) {
                    paramsImage = GameUtils.loadImage("/sys/info_params.ps");
                }
                subState = 1;
                selectedSkill = 0;
                partyIndex = 0;
                
                // 技能列表区域
                listX = 10;
                // The skill grid starts at y 142, under the card and attribute panel; its height
                // fills to one line plus 13 above the bottom.
                listY = (short)(46 + 96);
                listWidth = (short) (GameData.stepCounter - 20);
                listHeight = (short) (GameData.elapsedTicks -  (GameUtils.lineHeight + listY + 13));
                listScroll = 0;
                break;
                
           case 16://技能列表
        	   
               listX = 10;
               listY = (short)(30);
               listWidth = (short) (GameData.stepCounter - 20);
               // Height is rounded down to whole lines after leaving 64 pixels for the header and
               // footer.
               listHeight = (short) ( ((GameData.elapsedTicks - 64) / GameUtils.lineHeight) * GameUtils.lineHeight);
               listScroll = 0;
        	   break;
        
        }
        System.gc();
        
        // Only now may render draw text and lists for the new state.
        ready = true;
        
    }
    
    /**
     * Loads each party member's portrait from its image path when not loaded yet; an empty party
     * loads nothing.
     */
    private void loadPortraits(){
    	for (int i = 0; party!= null && i < party.length; i++) {
			if(party[i].image == null) {
				party[i].image = GameUtils.loadImage(party[i].imagePath);
			}
		}
    }

    /**
     * Drops the images and lists this menu holds so memory can be reclaimed. The static HP, MP and
     * EXP icons are cleared too, and drawStatBars reloads them lazily.
     */
    public final void releaseResources() {
    	saveBarImage = null;
    	scrollArrows = null;
    	returnImage = null;
    	loadingImage = null;
    	
        whiteNumbers = null;
        redNumbers = null;
        blueNumbers = null;
        cursorImageA = null;
        cursorImageB = null;
        levelIcon = null;
        hpIcon = null;
        mpIcon = null;
        expIcon = null;
        paramsImage = null;
        equipIcon = null;
        arrowImage = null;
        skillIcon = null;
        cursorImage = null;
        addDelIcon = null;
        coinImage = null;
        mpSmallImage = null;

        // The navigation table is cleared as well, so moveForward and moveBack depend on it being
        // set again.
        menuTable = null;
        
        skillList = null;
        candidates = null;
        menuItems = null;
        tradeList = null;

        party = null;
        targets = null;
        roleIds = null;

        label = null;
        helpLines = null;

        System.gc();
    }

    /**
     * 下一个菜单项
     */
    public final void nextCursor() {
        // Cycles the top-bar tab forward through 1 to 6, wrapping from 6 back to 1.
        if (cursorIndex < 6) {
            cursorIndex++;
        } else {
            cursorIndex = 1;
        }
    }

    /**
     * 前一个菜单项
     */
    public final void prevCursor() {
        // Cycles backward, wrapping from 1 to 6.
        if (cursorIndex > 1) {
            cursorIndex--;
        } else {
            cursorIndex = 6;
        }
    }

    /**
     * Opens the screen for the current tab, remembering the tab in prevState, switching to the
     * sub-screen style and region mode 3, then rebuilding the layout.
     */
    public final void openSubMenu() {
        ready = false;
        prevState = cursorIndex;
        menuKind = 2;
        
        // Tab to state: 1 status (2), 2 party list (3), 3 items (6), 4 equipment (8), 5 system
        // (9), 6 state 10; any other value leaves state unchanged.
        switch (prevState) {
            case 1:
            	state = 2;
            	break;
            case 2:
            	state = 3;
            	break;
            case 3:
            	state = 6;
            	break;
            case 4:
            	state = 8;
            	break;
            case 5:
            	state = 9;
            	break;
            case 6:
            	state = 10;
            	break;
        }
        
        ScreenRegions.setMode(3);
        initLayout();	//打开新的界面
    }

    /**
     * Follows the table entry for the current state and key 8. A result of zero or less changes
     * nothing; otherwise state moves, style and region mode follow, and the layout is rebuilt.
     */
    public final void moveForward() {
    	byte val = 0;
    	// For example, in state 3 the row {3, 8, 4} pairs this key with state 4, the skill screen.
    	if((val = GameUtils.lookupByte(menuTable, state, 8))>0) {
    		ready = false;
    		state = val;
    		if (state == 1) {
    			menuKind = 1;
    			ScreenRegions.setMode(2);
    		} else {
    			menuKind = 2;
    			ScreenRegions.setMode(3);
    		}
    		initLayout();
    	}
    }

  
    /**
     * Same as moveForward but with KeyMapper.keyUp. For example, the row {4, keyUp, 3} pairs state
     * 4 with state 3; a result of 1 restores the top-bar style and region mode 2.
     */
    public final void moveBack() {
    	byte val = 0;
    	if((val = GameUtils.lookupByte(menuTable, state, KeyMapper.keyUp))>0) {
    		ready = false;
    		state = val;
    		if (state == 1) {
    			menuKind = 1;
    			ScreenRegions.setMode(2);
    		} else {
    			menuKind = 2;
    			ScreenRegions.setMode(3);
    		}
    		initLayout();
    	}
    }

    
    /**
     * Builds candidates, one array per slot, from the shared bag arrays: _equipActorsData holds
     * ids and _equipData the matching Item objects at the same positions. A slot with nothing
     * usable stays null.
     */
    public final void refreshCandidates() {
    	
    	// An actor without an equipment type list may use everything in the bag for each slot.
    	if(party[partyIndex].equipTypes == null) {
    		candidates = new Item[GameData._equipActorsData.length][];
	        for (int i = 0; i < candidates.length; i++) {
	        	Vector t = new Vector();
	        	for (int j = 0; GameData._equipData[i]!=null && j < GameData._equipData[i].length; j++) {
	        		t.addElement(GameData._equipData[i][j]);
				}
	        	
	        	// Only non-empty results get an array, so render must null-check each slot.
	        	if(t.size()>0) {
	        		candidates[i] = new Item[t.size()];
	        		t.copyInto(candidates[i]);
	        	}
	        }
    		return;
    	}
		//先遍历所有部位
		candidates = new Item[GameData._equipActorsData.length][];
        // Same walk, but each id's type (role_equipTypesData at id - 1) must be in the actor's
        // equipTypes list.
        for (int i = 0; i < candidates.length; i++) {
        	Vector t = new Vector();
        	//只保留角色可用类型的装备
        	for (int j = 0; GameData._equipData[i]!=null && j < GameData._equipData[i].length; j++) {
        		byte e = GameData.role_equipTypesData[GameData._equipActorsData[i][j]-1];
        		if(GameUtils.containsByte(party[partyIndex].equipTypes, e)) {
        			t.addElement(GameData._equipData[i][j]);
        		}
			}
        	
        	if(t.size()>0) {
        		candidates[i] = new Item[t.size()];
        		t.copyInto(candidates[i]);
        	}
        }
	}

    /**
     * Rows of (state, key, state) triples read by moveForward and moveBack; null after
     * releaseResources.
     */
    private byte[][] menuTable = null;

    /**
     * 装备光标
     */
    private byte cursorIndex;
    
    /**
     * 上一个动作
     */
    private byte prevState;
    
    
    /**
     * Checked first in render; false skips all drawing and all per-frame counters.
     */
    public boolean visible;

    /**
     * 1：主菜单样式，2：子菜单样式
     */
    private byte menuKind; 
    
    public byte selectedIndex;

    /**
     * 装备部位索引
     */
    public byte slotIndex;

    /**
     * 0:卸下，其它为候选装备序号+1
     */
    public byte slotOption;

    /**
     * 背包道具光标
     */
    public byte bagCursor;

    /**
     * 道具使用结果 0:选择对象, 1:已使用, 2:角色已死亡
     */
    public byte resultCode = 0;

    /**
     * 各部位的候选装备
     */
    public Item[][] candidates;

    /**
     * 角色列表中的角色编号
     */
    public byte[] roleIds;
    
    /**
     * 角色条目高度
     */
    private byte rowHeight = 50;
    
    /**
     * Pixel width of one skill grid cell; zero until initLayout runs.
     */
    private short columnWidth = 0; //技能每项占用的宽度
    private short columnWidthB = 0; //B类每项占用的宽度
    private int scratch = 0;
    private Image levelIcon;
    /**
     * Static, so every instance and the static drawStatBars share these icons.
     */
    private static Image hpIcon;
    private static Image mpIcon;
    private static Image expIcon;
    
    private Image mpSmallImage;
    
    /**
     * Used for the selected row's icon colour and the roster headings; the same orange as the
     * outlined selection text.
     */
    private int highlightColor = 0xe36426; // 默认选中字体颜色
    
    /**
     * Opening-animation actor rebuilt by each initLayout and drawn by render when present.
     */
    public FrameActor overlayMenu;	//菜单打开效果
    /**
     * 0 idle, 1 step backwards, 2 step forwards; render resets it to 0 at the last frame of
     * sequence 0.
     */
    public byte overlayAction = 0;	//播放开关

 // ================================================================ 商店菜单部分
    public byte tradeMode; // 1：道具购买，2：道具出售 3:装备购买，4：装备出售
    /**
     * While 1, the shop footer shows the total and the yes/no choice instead of the note.
     */
    public byte confirmState; // 0:列表，1: 确认对话框
    public byte confirmChoice;  // 1：是，0: 否
    public byte charIndex;

	// ================================================================ 其它共用菜单部分
	public boolean showCoinWarning = false;
	
	/**
	 * Quantity for the pending trade; buy and sell multiply the unit price by it and reset it to 0
	 * afterwards.
	 */
	public byte tradeCount;
	
	/**
	 * Owned count per tradeList row, rebuilt by updateTradeCounts whenever the list or the
	 * inventory changes.
	 */
	public short[] ownedCounts;

	public byte tradeCursor;	
	
	private String[] aboutLines;
	private String[] versionLines;
	// ================================================================ 系统菜单参数
	public byte menuCursor;
	public String[] menuItems;

	
	/**
	 * Static, so the system menu sub-mode is shared across instances and kept between openings.
	 */
	public static byte aboutMode;	//0:菜单，1：制作人员，2：版本，3：进度列表，4：游戏帮助，6：是否覆盖，7：返回主菜单
	String label;
	
	String[] helpLines;
	/**
	 * Help text offset: zero or negative, changed in 4-pixel steps by the keys read in render.
	 */
	private short helpScroll;
	
	/**
	 * Default 0 selects yes.
	 */
	public byte overwriteChoice; //是否覆盖文件 0是，1否
	public byte saveSlot;

	public boolean showSaveIcon;
	/**
	 * Number of frames the save icon stays up; counted down by drawSaveIcon.
	 */
	public byte saveIconTimer;
	
	// ================================================================ 商店
	public byte shopId;
	
    /**
     * Rows of {id starting at 1, unit price}, built by loadTradeList for the current tradeMode.
     */
    public int[][] tradeList;
	
	// SKILL
	public byte[] skillList;	//技能列表
	/**
	 * Party indices that get a target cursor in states 5 and 7.
	 */
	public byte[] targets;
	
	private Image returnImage;
	public String caption;	//分区标题

	/**
	 * 换装备
	 */
	public final void equipSelected() {
		// Applies the choice in slotIndex and slotOption. Option 0 returns the equipped item to
		// the bag; option n moves candidate n-1 from the bag into the slot and returns any
		// previous item. It then rebuilds the actor's equipment bonuses and saves the actor.
		if (party[partyIndex].equipIds == null) {
			party[partyIndex].equipIds = new byte[5];
		}

		// 0卸下，其它为候选中的索引
		if (slotOption == 0) {
			// 卸下，放回背包
			if (party[partyIndex].equipIds[slotIndex] > 0) {
				// The id and the Item are appended to the two parallel bag arrays together,
				// keeping their positions matched.
				GameData._equipActorsData[slotIndex] = GameUtils.appendByte(GameData._equipActorsData[slotIndex], party[partyIndex].equipIds[slotIndex]);
				GameData._equipData[slotIndex] = GameUtils.appendSlot(GameData._equipData[slotIndex], party[partyIndex].equips[slotIndex]);
				// Candidates are rebuilt before the slot is cleared; the bag now holds the
				// returned item, so it appears as a candidate.
				this.refreshCandidates();
				party[partyIndex].equipIds[slotIndex] = 0;
				party[partyIndex].equips[slotIndex] = null;
			}
		} else if (slotOption > 0) { // 新装备

			// The old id and Item are kept before the slot is overwritten, so they can be returned
			// to the bag.
			byte oldE = party[partyIndex].equipIds[slotIndex];
			Item oldT = party[partyIndex].equips[slotIndex];

			party[partyIndex].equipIds[slotIndex] = candidates[slotIndex][slotOption - 1].id;
			party[partyIndex].equips[slotIndex] = candidates[slotIndex][slotOption - 1];

			if (oldE > 0) {

				// Order matters: the old item goes into the bag before the new one is removed, and
				// both bag arrays change in the same order. The slot's Item is looked up by id
				// among the candidates before they are rebuilt.
				byte nEquip = candidates[slotIndex][slotOption - 1].id;
				int nEID = candidates[slotIndex][slotOption - 1].id;
				party[partyIndex].equipIds[slotIndex] = nEquip;
				party[partyIndex].equips[slotIndex] = GameUtils.findSlotById(candidates[slotIndex], nEID);

				// 将旧的装备加入背包
				GameData._equipActorsData[slotIndex] = GameUtils.appendByte(GameData._equipActorsData[slotIndex], oldE);
				GameData._equipData[slotIndex] = GameUtils.appendSlot(GameData._equipData[slotIndex], oldT);

				// 将装备移除背包
				GameData._equipActorsData[slotIndex] = GameUtils.removeByteValue(GameData._equipActorsData[slotIndex], nEquip);
				GameData._equipData[slotIndex] = GameUtils.removeSlotById(GameData._equipData[slotIndex], nEID);

				this.refreshCandidates();
			} else {

				byte nEquip = candidates[slotIndex][slotOption - 1].id;
				int nEID = candidates[slotIndex][slotOption - 1].id;
				party[partyIndex].equipIds[slotIndex] = nEquip;
				party[partyIndex].equips[slotIndex] = GameUtils.findSlotById(candidates[slotIndex], nEID);

				// 将装备移除背包
				GameData._equipActorsData[slotIndex] = GameUtils.removeByteValue(GameData._equipActorsData[slotIndex], nEquip);
				GameData._equipData[slotIndex] = GameUtils.removeSlotById(GameData._equipData[slotIndex], nEID);

				this.refreshCandidates();

				// Resets to the unequip row since the chosen candidate has left the list.
				slotOption = 0;
			}

		} 
		

		// 清空装备加成
		party[partyIndex].stats[13] = 0;
		// Equipment bonus stats: 13 attack, 14 spirit, 15 defence, 16 magic, 17 agility, 18 luck.
		// They are zeroed and summed again from scratch so the swap cannot add twice.
		party[partyIndex].stats[15] = 0;
		party[partyIndex].stats[14] = 0;
		party[partyIndex].stats[16] = 0;
		party[partyIndex].stats[17] = 0;
		party[partyIndex].stats[18] = 0;

		// 更新属性
		for (int i = 0; party[partyIndex].equipIds != null && i < party[partyIndex].equipIds.length; i++) {

			// Sums over every slot of equipIds, including slots left empty.
			party[partyIndex].stats[13] += GameData.getAttackBonus(party[partyIndex].equips[i]);
			party[partyIndex].stats[15] += GameData.getDefenseBonus(party[partyIndex].equips[i]);

			party[partyIndex].stats[14] += GameData.getSpiritBonus(party[partyIndex].equips[i]);
			party[partyIndex].stats[16] += GameData.getMagicBonus(party[partyIndex].equips[i]);

			party[partyIndex].stats[17] += GameData.getAgilityBonus(party[partyIndex].equips[i]);
			party[partyIndex].stats[18] += GameData.getLuckBonus(party[partyIndex].equips[i]);
		}
		// Persists only this actor's record; slotOption returns to the unequip row for the next
		// choice.
		GameData.saveRoleRecords(new Actor[] { party[partyIndex] });
		slotOption = 0;
	}

	/*********************** 商店交易 *******************************/
	public final void buyItem() {
		// Buys tradeCount of the selected entry. When the money covers the total it adds the
		// goods, takes the money, zeroes the quantity and refreshes owned counts; otherwise
		// nothing changes and the quantity stays.
		if (tradeMode == 1) { // 购买道具
			int price = tradeList[tradeCursor][1] * tradeCount;

			// For example, price 30 with count 3 needs at least 90; 89 leaves everything
			// unchanged.
			if (GameData._money >= price) {
				int itemId = tradeList[tradeCursor][0];
				GameData.addItem(itemId, tradeCount);
				GameData._money -= price;

				// Owned counts are rebuilt so the list and note show the new quantity at once.
				tradeCount = 0;
				this.updateTradeCounts(this.tradeList);
			}
			return;

		}
		if (tradeMode == 3) { // 购买装备
			int price = tradeList[tradeCursor][1] * tradeCount;

			if (GameData._money >= price) {
				int equipId = tradeList[tradeCursor][0];
				// Equipment is added one piece per unit, each going into the bag arrays.
				for (int i = 0; i < tradeCount; i++) {
					GameData.addEquip(equipId);
				}
				GameData._money -= price;
				tradeCount = 0;
				this.updateTradeCounts(this.tradeList);
			}
		}

	}

	/**
	 * Sells tradeCount of the selected entry, adds price times count to the money, zeroes the
	 * quantity and rebuilds the list so sold-out entries disappear. Modes other than 2 and 4
	 * return with no change.
	 */
	public final void sellItem() {
		int reward;
		if (tradeMode == 2) { // 出售道具
			reward = tradeList[tradeCursor][1] * tradeCount;
			int itemId = tradeList[tradeCursor][0];
			GameData.removeItem(itemId, tradeCount);

		} else {
			// Only equipment selling continues; buy modes leave money and lists untouched.
			if (tradeMode != 4) {
				return;
			}
			// 出售装备
			reward = tradeList[tradeCursor][1] * tradeCount;
			int equipId = tradeList[tradeCursor][0];

			for (int i = 0; i < tradeCount; i++) {
				// The equipment table from the text resource gives, at index id-1, a 1-based slot
				// number; the loop uses it to reach that slot's bag arrays.
				int[] equip = GameUtils.extractInts(GameUtils.readResourceText("/txt/equip.txt"), "equipName:", "end", ",");

				// Removes the first matching id and its Item from that slot's bag arrays, once per
				// unit sold; if no match is left, that unit removes nothing but still counts
				// toward the reward.
				for (int j = 0; GameData._equipActorsData[equip[equipId - 1] - 1] != null && j < GameData._equipActorsData[equip[equipId - 1] - 1].length; j++) {
					if (GameData._equipActorsData[equip[equipId - 1] - 1][j] == equipId) {
						GameData._equipActorsData[equip[equipId - 1] - 1] = GameUtils.removeByteAt(GameData._equipActorsData[equip[equipId - 1] - 1], j);
						GameData._equipData[equip[equipId - 1] - 1] = GameUtils.removeSlotById(GameData._equipData[equip[equipId - 1] - 1], equipId);
						break;
					}
				}
			}
		}

		// The reward is added after removal; in item mode it does not depend on what removeItem
		// found.
		GameData._money += reward;
		tradeCount = 0;
		this.loadTradeList();
	}

	/**
	 * 加载交易列表
	 */
	public final void loadTradeList() {
		// Rebuilds tradeList for tradeMode: shop stock comes from the text resource for buying,
		// and the player's inventory for selling. It then refreshes owned counts and pulls
		// tradeCursor back onto the last row if it is past the end.
		if (this.tradeMode == 1) { // buy item
			// The section key joins a prefix, the shop number and a colon, so shopId selects which
			// stock line is read.
			short[] shopData = GameUtils.extractShorts(GameUtils.readResourceText("/txt/shop.txt"), "itemShop" + shopId + ":", "end", "=");
			if (shopData != null) {
				tradeList = new int[shopData.length][2];

				for (int i = 0; i < shopData.length; i++) {
					tradeList[i][0] = shopData[i];
					// Buy prices come from the price table at id minus one.
					tradeList[i][1] = GameData.itemBuyPrices[tradeList[i][0] - 1];
				}
			}

		} else if (this.tradeMode == 3) { // buy equip
			short[] shopData = GameUtils.extractShorts(GameUtils.readResourceText("/txt/shop.txt"), "equipShop" + shopId + ":", "end", "=");
			if (shopData != null) {
				tradeList = new int[shopData.length][2];

				for (int i = 0; i < shopData.length; i++) {
					tradeList[i][0] = shopData[i];
					tradeList[i][1] = GameData.role_equipBuyMoneys[tradeList[i][0] - 1];
				}
			}

		} else if (this.tradeMode == 2) { // sell item

			// Cleared first so an empty inventory leaves no stale list.
			tradeList = null;
			if (GameData._itemsData != null) {
				tradeList = new int[GameData._itemsData.length][2];

				for (int i = 0; i < GameData._itemsData.length; i++) {
					tradeList[i][0] = GameData._itemsData[i][0];

					// Ids outside the sell price table keep price 0, which the note then marks as
					// not for sale.
					if (GameData._itemsData[i][0] - 1 < GameData.itemSellPrices.length) {
						tradeList[i][1] = GameData.itemSellPrices[GameData._itemsData[i][0] - 1];
					}

				}
			}

		} else if (this.tradeMode == 4) { // sell equip
			
			//合并所有装备部位
			tradeList = null;
			
			// Merges all slots into unique ids with a count. For example, a bag with ids {3,3} in
			// one slot and {7} in another gives rows for 3 and 7; only the ids and their sell
			// prices reach tradeList.
			Vector tempList = new Vector();
			for (int i = 0; GameData._equipActorsData != null && i < GameData._equipActorsData.length; i++) {	//遍历部位
				for (int j = 0; GameData._equipActorsData[i] != null && j < GameData._equipActorsData[i].length; j++) {
					
					
					if(GameData._equipActorsData[i][j]>0) {
						//查找列表中是否已存在 id
						boolean found = false;
						for (int k = 0; k < tempList.size(); k++) {
							short []d = (short[])tempList.elementAt(k);
							
							// A repeat of an id raises its count instead of adding a row.
							if(d[0] == GameData._equipActorsData[i][j]  ) {	//如果存在
								d[1]++; //累加数量
								found = true;
								break;
							}
						}
						
						if(!found) {
							tempList.addElement(new short[] {GameData._equipActorsData[i][j], 1});
						}
					} 
				}
			}
			
			// With no equipment, tradeList stays null and the shop shows only its frame.
			if(tempList.size()>0) {
				short equipDef[][] = new short[tempList.size()][2];
				tempList.copyInto(equipDef);
				
				tradeList = new int[tempList.size()][2];
	
				for (int i = 0; i < tempList.size(); i++) {
					tradeList[i][0] = equipDef[i][0];
					tradeList[i][1] = GameData.role_equipSellMoneys[tradeList[i][0]-1];
				}
			}
		}
		this.updateTradeCounts(tradeList);
		
		// Keeps the cursor on a valid row after sold-out entries vanish.
		if(tradeList!=null && tradeCursor > tradeList.length - 1) {
			tradeCursor = (byte)(tradeList.length-1);
		}
	}


	/**
	 * Builds ownedCounts parallel to items. Item modes copy the count from the inventory row with
	 * the same id. Equipment modes count how often the id appears in its slot's bag array. A null
	 * list leaves the old counts.
	 */
	private void updateTradeCounts(int[][] items) {
		
		if(items == null) {
			return;
		}
		
		ownedCounts = new short[ items.length];
		
		if(tradeMode==1 || tradeMode==2) {
			for (int i = 0; i < items.length; i++) {
				
				
				for (int j = 0; GameData._itemsData!=null && j < GameData._itemsData.length; j++) {
					
					// Without a match the count stays 0; if an id appears in more than one row,
					// the last one wins.
					if(GameData._itemsData[j][0] == items[i][0]) {
						ownedCounts[i] = GameData._itemsData[j][1];
					}
					
				}
				
				
			}
		}else if(tradeMode == 3 || tradeMode == 4) {
			
			ownedCounts = new short[ items.length];
			for (int i = 0; i < items.length; i++) {
				
				short count = 0;
				// The slot comes from role_equipSlots at id-1, which is 1-based. For example, id 5
				// in slot 2 counts matches in the second bag array, and two copies give 2.
				for (int j = 0; GameData._equipActorsData!=null && GameData._equipActorsData[GameData.role_equipSlots[items[i][0]-1]-1]!=null && j < GameData._equipActorsData[GameData.role_equipSlots[items[i][0]-1]-1].length; j++) {
					if(GameData._equipActorsData[GameData.role_equipSlots[items[i][0]-1]-1][j] == items[i][0]) {
						count++;
					}
				}
				
				ownedCounts[i] = count;
			}
			 
		}
	}

}
