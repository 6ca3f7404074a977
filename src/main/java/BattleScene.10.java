import javax.microedition.lcdui.Graphics;

public final class BattleScene implements Config, KeyHandler, Layout {
	
	public GameCanvas2 world;
	
	public MessageBox player;
	public MessageBox[] enemies;
	public MessageBox boss;
	public static final int unitSize = 50 * Layout.scale >> 6;
	public static final int HEADER_HEIGHT = FixedPoint.of(6, 0) * Layout.scale >> 6;
	public static final int FOOTER_HEIGHT = FixedPoint.of(4, 500) * Layout.scale >> 6;
	public static final int panelWidth = Screen.viewWidth * 9 / 10;
	public static final int bottomLimit = (Screen.viewHeight - topBarHeight) * 11 / 12;
	public static final int rowHeight = panelWidth / 12;
	public static final int COLUMN_WIDTH = bottomLimit / 10;
	public static final int LEFT_MARGIN = Screen.offsetX + (Screen.viewWidth>>1);
	public static final int centerY = Screen.offsetY + (Screen.viewHeight-topBarHeight>>1);
	public static final int BOTTOM_OFFSET = COLUMN_WIDTH;
	public static final int ITEM_SPACING = 3 * BOTTOM_OFFSET;
	public static final int SCROLL_STEP = rowHeight;
	public static final int SCROLL_STEP_FAST = rowHeight;
	public static final int CENTER_X = LEFT_MARGIN;
	public static final int BOTTOM_Y = centerY + (bottomLimit/8);
	public static final int screenWidth = Screen.viewWidth;
	public static final int FONT_SIZE = Util.fontHeight * FixedPoint.of(2, 500) >> 6;
	public static final int START_X = Screen.offsetX;
	public static final int rightEdge = Screen.offsetY+Screen.viewHeight - FONT_SIZE;
	public int currentRow = 0;
	public String[] currentLines = null;
	private byte pendingAction2 = 0;
	public ImageBank primaryButton;
	public ImageBank iconSprite;
	private static int animFrame = 0;       // 当前动画帧数
    private static int animLength = 10;      // 动画总帧数
    private static int animStep = 1;         // 每次递增的帧量
    public int animMode;        // 动画状态，0 表示停止
    public short bonus;       // 滑动偏移量
    public ImageBank cursor;
    private int frameCounter;	   // 帧计数器
	private ImageBank digitFont;
	private byte currentCard;         // 当前页面状态
	private byte mode;
	private byte amount;
	private byte cursor2;
	private byte result;
	private short[] cellCounts;
	private byte lastVolume;			// 解锁等级，决定可选行数
	private byte choiceA;
	private byte boostLevel;
	public static final int[][][] animTable;

    /**
     * 绘制上下两侧的电影黑边动画（演出效果）
     */
    private void drawCurtain(Graphics g) {
        int barHeight = (70 * Layout.randomBase >> 6) * (animMode==2?animFrame:animLength - animFrame) / animLength;
        Util.fillRect(g, Screen.offsetX, Screen.offsetY, Screen.viewWidth, barHeight, 0xFF000000);
        Util.fillRect(g, Screen.offsetX, Screen.offsetY + Screen.viewHeight - barHeight, Screen.viewWidth, barHeight, 0xFF000000);
        
        // 更新动画帧
        if (animFrame < animLength) {
            animFrame += animStep;
        } else {
			if (animMode == 1) {
				animMode = 0; // 停止动画
			}
        }
    }

    private void drawOptionList(Graphics g) {
    	if (cursor != null) {
	        drawPanel(g, cursor, 2, 0, LEFT_MARGIN , centerY , panelWidth, bottomLimit); // 外边框
	        int[] grid = Util.layoutRows(bottomLimit, 8, 8, 1);
	        int bx = LEFT_MARGIN - (panelWidth >> 1);
	        int by = centerY - (bottomLimit >> 1);
	        int nx = bx + (grid[1] << 1);
	        int ny = by + grid[0];
	        int hpx = bx + panelWidth - (panelWidth >> 2);
	        int px = (hpx + bx + panelWidth >> 1) - 10;
	        for (int i=0;i<6;i++) {
	        	drawPanel(g, cursor, 1, 0, nx - (grid[1] >> 1), ny + ((grid[1] + grid[2])*(i+1)), grid[1], grid[1]);
	        	enemies[i].paint(g, nx + grid[1] + (grid[1]>>1), ny  + ((grid[1] + grid[2])*(i+1)) - (Util.fontHeight >> 1));
	        	digitFont.drawAligned(g, 10, hpx, ny + ((grid[1] + grid[2])*(i+1)), 0, 0, 0, 3);
	        	Util.drawNumber(g, digitFont, '0', 1, String.valueOf(cellCounts[i]), px, ny + ((grid[1] + grid[2])*(i+1)) - (digitFont.getHeight(0) >> 1));
	        }
	        int mby = ny + ((grid[1] + grid[2])*6) + grid[1];
	        Util.tileImage(g, cursor.images[0], bx, mby, panelWidth, cursor.getHeight(0), 0);
	        boss.paint(g, bx + cursor.getHeight(0) + 1, mby + cursor.getHeight(0));
	        cursor.drawAligned(g, 5, bx + (cursor.getWidth(5) >> 1) - 1, ny + ((grid[1] + grid[2])*(currentRow+1)), 0, 0, 2, 3);
    	}
    }   

    private void drawStatusIcons(Graphics g) {
        // 1. 定义图标索引
        final int ICON_UP_ARROW = 2;      // 上箭头图标
        final int ICON_DOWN_ARROW = 1;    // 下箭头图标

        // 2. 计算各图标的绘制坐标
        
        // 上箭头：水平居中
        int upArrowX = Screen.offsetX + (Screen.viewWidth - iconSprite.getWidth(ICON_UP_ARROW) >> 1);
        int upArrowY = Screen.offsetY + Screen.viewHeight - iconSprite.getHeight(ICON_UP_ARROW);
        
        // 下箭头：水平右对齐
        int downArrowX = Screen.offsetX + Screen.viewWidth - iconSprite.getWidth(ICON_DOWN_ARROW);
        int downArrowY = Screen.offsetY + Screen.viewHeight - iconSprite.getHeight(ICON_DOWN_ARROW);

        // 滑动图标：水平靠左对齐
        int slideArrowX = Screen.offsetX;
        int slideArrowY = Screen.offsetY + Screen.viewHeight - iconSprite.getHeight(ICON_DOWN_ARROW);
        
        // 3. 任一可见按钮位于左侧时，绘制左侧图标
        if (Screen.buttons[1].visible && Screen.buttons[1].x<60||
        	Screen.buttons[3].visible && Screen.buttons[3].x<40||
        	Screen.buttons[0].visible && Screen.buttons[0].x<40||
        	Screen.buttons[2].visible && Screen.buttons[2].x<40) {
            iconSprite.drawTransformed(g, ICON_DOWN_ARROW, slideArrowX, slideArrowY, 0);
        }


        // 4. 任一可见按钮位于右侧时，绘制镜像的右侧图标
        if (Screen.buttons[1].visible && Screen.buttons[1].x>60 ||
        	Screen.buttons[3].visible && Screen.buttons[3].x>40 ||
        	Screen.buttons[0].visible && Screen.buttons[0].x>40 ||
        	Screen.buttons[2].visible && Screen.buttons[2].x>40 ) {
            iconSprite.drawTransformed(g, ICON_DOWN_ARROW, downArrowX, downArrowY, 2);
        }
        
        final int ICON_STILL = 2;
        int y = upArrowY + bonus;
        if (Screen.buttons[4].visible) {
            iconSprite.drawTransformed(g, ICON_STILL, upArrowX, y, 0);

        }
        if (!Screen.showHud) {
        	Screen.buttons[3].draw(g);
        	Screen.buttons[2].draw(g);
        }
    }
    
    	private void updateSlide() {
        bonus = (short)(65 * (animMode==3?animFrame:animLength - animFrame) / animLength);
		short speed;
		if ((speed=(short)(65 * (animMode==3?animFrame - animStep:animLength - animFrame + animStep) / animLength))>=0&&speed<=65) {
		    Screen.buttons[4].y += bonus - speed;
		    Screen.buttons[6].y += bonus - speed;
		    Screen.buttons[5].y += bonus - speed;
		} else {
			if (animMode==3) { 
			    Screen.buttons[4].y += bonus;
			    Screen.buttons[6].y += bonus;
			    Screen.buttons[5].y += bonus;
        	}
		}
        
        // 更新动画帧
        if (animFrame < animLength) {
            animFrame += animStep;
        } else {
			animMode = 0; // 停止动画
        }
    }
    
    private void drawPoisonedStatus(Graphics g) {
        iconSprite.drawTransformed(g, 0, Screen.offsetX, Screen.offsetY - bonus, 0);
        Actor o = ActorPool.groups[3][0];
        Util.drawImageRegion(g, iconSprite.images[5], 0, 0, iconSprite.getWidth(5) * o.dataShorts[0] / 100, iconSprite.getHeight(5), Screen.offsetX + 47, Screen.offsetY - bonus + 7, 0);
        Util.drawImageRegion(g, iconSprite.images[4], 0, iconSprite.getHeight(4) * (100 - o.dataShorts[1]) / 100, iconSprite.getWidth(4), iconSprite.getHeight(4) - iconSprite.getHeight(4) * (100 - o.dataShorts[1]) / 100, Screen.offsetX + 31, Screen.offsetY - bonus + 7 + iconSprite.getHeight(4) * (100 - o.dataShorts[1]) / 100, 0);
        if (o.dataShorts[1] >= 100) iconSprite.drawTransformed(g, 3, Screen.offsetX + 40, Screen.offsetY - bonus + 6, 0);
        Util.drawNumber(g, digitFont, '0', 2, String.valueOf(cellCounts[6]), Screen.offsetX + 60, Screen.offsetY - bonus + 16);
        if ( o.dataShorts[3]>0 && frameCounter % 4 < 2) { // 闪烁的“中毒了”提示
            Util.drawText(g, "\u4e2d\u6bd2\u4e86!", Screen.offsetX + 2, Screen.offsetY + iconSprite.getHeight(0), 0xFF00FF00, 0, 0);
        }
    }
		
    private void advanceStage() {
        boolean payable = false;
        switch(currentCard) {
            case 0:
                finishBattle();
                if (Screen.showHud) {
                    Screen.showHud = false;
                    Util.openPack("/main.pak");
                    // 图标映射
                    for (int i = 29; i < 32; i++) {
                    	cursor.addImage(Util.loadImage(i));
                    }
                    cursor.addImage(Util.loadImage(39));
                    cursor.addImage(Util.loadImage(46));
                    cursor.addImage(Util.loadImage(47));
                    
                    updateChapterFlags();
                    
                    // 菜单按钮布局
                    Button s1 = new Button(Button.owner, Util.loadImage(32));
                    Button s2 = new Button(Button.owner, Util.loadImage(32));
                    Button s3 = new Button(Button.owner, Util.loadImage(36));
                    Button s4 = new Button(Button.owner, Util.loadImage(36));
                    Button s5 = new Button(Button.owner, primaryButton.images[0]);
                    Button s6 = new Button(Button.owner, primaryButton.images[1]);
                    Button s7 = new Button(Button.owner, primaryButton.images[2]);
                    Util.closePack();
                    int[] grid = Util.layoutRows(bottomLimit, 7, 8, 1);
                    int bx = LEFT_MARGIN - (panelWidth >> 1);
                    int by = centerY - (bottomLimit >> 1);
                    int nx = bx + SCROLL_STEP_FAST + (grid[1] >> 1) + (panelWidth >> 1) + (grid[1] >> 3);
                    int ny = by +  grid[0] + (grid[1] >> 1);
                    Screen.placeSprite(s5, s5.image.getWidth(), s5.image.getHeight(), nx, ny + ((grid[1] + grid[2])*1), 0, 0, 3);
                    Screen.placeSprite(s1, s1.image.getWidth(), s1.image.getHeight(), nx + 5, ny + ((grid[1] + grid[2])*2), 0, 0, 3);
                    Screen.placeSprite(s6, s6.image.getWidth(), s4.image.getHeight(), nx, ny + ((grid[1] + grid[2])*3), 0, 0, 3);
                    Screen.placeSprite(s2, s2.image.getWidth(), s2.image.getHeight(), nx + 5, ny + ((grid[1] + grid[2])*4), 0, 0, 3);
                    Screen.placeSprite(s7, s7.image.getWidth(), s4.image.getHeight(), nx, ny + ((grid[1] + grid[2])*5), 0, 0, 3);
                    Screen.placeSprite(s3, s3.image.getWidth(), s3.image.getHeight(), CENTER_X - (ITEM_SPACING >> 2), BOTTOM_Y, 0, 0, 3);
                    Screen.placeSprite(s4, s4.image.getWidth(), s4.image.getHeight(), CENTER_X + (ITEM_SPACING >> 2), BOTTOM_Y, 0, 0, 3);
                    s4.style = 2;
                    s4.visible = false;
                    s3.visible = false;
                    currentRow = 0;
                }
                currentLines = Util.split(Util.decodeText(Util.readEntry("/talk.pak", 97)), '`');
                boss = new MessageBox(1, panelWidth >> 1, FONT_SIZE, 0xFFFFFFFF, 0xFF0000FF, 0, 4);
                boss.speed = 256;
                boss.setText(currentLines[cursor2]);
                Screen.buttons[12].visible = payable;
                Screen.buttons[13].visible = payable;
                break;
            case 1:
                payable = true;
                Screen.buttons[12].visible=true;
                Screen.buttons[13].visible=payable;
                break;
            case 2:
                pendingAction2 = 2;
                showDialogLine();
                break;
        }
    }
    
    private void drawMainPanel(Graphics g) {

		drawPanel(g, cursor, 2, 0, LEFT_MARGIN, centerY, panelWidth, bottomLimit ); // 外边框
	        int bx = LEFT_MARGIN - (panelWidth >> 1);
	        int by = centerY - (bottomLimit >> 1);
	        int h = BOTTOM_OFFSET + 0;
			drawPanel(g, cursor, 1, 0, LEFT_MARGIN, centerY + (bottomLimit + h >> 1), ITEM_SPACING, h);
			int nx = LEFT_MARGIN - (ITEM_SPACING >> 1) + cursor.getHeight(0);
			int ny = centerY + (bottomLimit + h >> 1) - (digitFont.getHeight(11) >> 1);
			digitFont.draw(g, 11, nx, ny);
	        Util.drawNumberAligned(g, digitFont, '0', 3, String.valueOf(cellCounts[6]), LEFT_MARGIN + digitFont.getWidth(0), ny + (digitFont.getHeight(0) >> 1), 0, 0, 3);
	        int[] grid = Util.layoutRows(bottomLimit, 7, 8, 1);
	        int px = bx + SCROLL_STEP + grid[1] + (LEFT_MARGIN - (bx + SCROLL_STEP + grid[1])) / 3;
	        int nx2 = bx + (panelWidth >> 2);
	        int ny2 = by + (grid[0] >> 1) + grid[1];
	        int my = ((ny2 + by) >> 1);
			g.setClip(bx + cursor.getHeight(0), by, panelWidth-(cursor.getHeight(0)<<1), ny2-by);
	        g.setColor(0x430000);
	        g.fillRect(bx, my, panelWidth, ny2-my);
	        Actor o;
	        (o=ActorPool.actors[0]).setSequence(8);
	        o.paint(g, nx2, by + o.getHeight() + cursor.getHeight(0));
	        Actor o2;
	        (o2=ActorPool.actors[18]).paint(g, nx2 + (panelWidth >>1), by + o2.getHeight() + cursor.getHeight(0));
			g.setClip(Screen.offsetX, Screen.offsetY, Screen.viewWidth, Screen.viewHeight);
	        Util.tileImage(g, cursor.images[0], bx + cursor.getHeight(0), ny2, panelWidth - (cursor.getHeight(0) << 1), cursor.getHeight(0), 0);
	        for (int i=1;i<=6;i++) {
	        	drawPanel(g, cursor, 1, 0, bx + SCROLL_STEP + (grid[1]>>1), by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i), grid[1], grid[1]);
	        	primaryButton.drawAligned(g, i-1, bx + SCROLL_STEP + (grid[1]>>1), by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i), 0, 0, 0, 3);
	        	digitFont.draw(g, 10, px, by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - digitFont.getHeight(10));
	        	Util.drawNumber(g, digitFont, '0', 3, String.valueOf(cellCounts[i-1]), px + digitFont.getWidth(10) + 5, by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - digitFont.getHeight(1));
	        }
	        cursor.drawTransformed(g, 3, LEFT_MARGIN - (cursor.getWidth(3) >> 1), by, 0);
	        cursor.drawTransformed(g, 3, LEFT_MARGIN - (cursor.getWidth(3) >> 1), by + bottomLimit - cursor.getHeight(3), 1);
	        Util.tileImage(g, cursor.images[0], LEFT_MARGIN - (cursor.getHeight(0) >> 1), by + cursor.getHeight(3), cursor.getHeight(0), bottomLimit - (cursor.getHeight(3) << 1), 6);
	        int nx3 = bx + SCROLL_STEP_FAST + (grid[1] >> 1) + (panelWidth >> 1);
	        int ny3 = by + grid[0] + (grid[1] >> 1);
	        int bw = grid[1] + grid[1] / 4 + 10;
	        int bx3 = nx3 + (bw - grid[1] >> 1);
	        int bwh =  lastVolume == 0 ? 2 : lastVolume == 1 ? 4 : 5;
	        for (int i=1;i<=bwh;i++) {
	        	drawPanel(g, cursor, 1, 0, i%2 == 0 ? bx3 : nx3, ny3 + ((grid[1] + grid[2])*i), i%2 == 0 ? bw : grid[1], grid[1]);
	        	if (i%2 != 0) {
		        	digitFont.draw(g, 11, px + (panelWidth>>1) + panelWidth / 20, by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - (digitFont.getHeight(11) >> 1));
		        	Util.drawNumber(g, digitFont, '0', 3, String.valueOf(i == 1 ? 12 : i == 3 ? 15 : 5), px + digitFont.getWidth(10) + 5 + panelWidth / 20 + (panelWidth >> 1), by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - (digitFont.getHeight(1) >> 1));
	        		if (i != 5) {
		        		g.setColor(0xD40000);
		        		g.drawRect(nx3 + (grid[1] >> 1) + 2, ny3 - (grid[1] >> 1) + ((grid[1] + grid[2])*i), 4, grid[1] -1);
		        		g.setColor(0x6C0000);
		        		g.drawRect(nx3 + (grid[1] >> 1) + 3, ny3 - (grid[1] >> 1) + ((grid[1] + grid[2])*i) + 1, 2, grid[1] - 3);
		        		byte choiceA = i == 1 ? this.choiceA : this.boostLevel;
		        		g.setColor(0xFFB400);
		        		g.fillRect(nx3 + (grid[1] >> 1) + 4, ny3 - (grid[1] >> 1) + ((grid[1] + grid[2])*i) + 2 + ((grid[1] - 4)*(3-choiceA)/3), 1, ((grid[1] - 4)*choiceA/3));
	        		}
	        	}
	        }
	        cursor.drawAligned(g, 5, LEFT_MARGIN + (cursor.getWidth(5) >> 1) - (cursor.getHeight(0) - 1), by + grid[0] + (grid[1] >> 1) + ((grid[1] + grid[2])*(cursor2+1)), 0, 0, 2, 3);
	        if (lastVolume == 0) {
				Screen.buttons[9].visible=false;
				Screen.buttons[10].visible=false;
				Screen.buttons[11].visible=false;
	        } else if (lastVolume == 1) {
				Screen.buttons[9].visible=true;
				Screen.buttons[10].visible=true;
				Screen.buttons[11].visible=false;
	        }  else {
				Screen.buttons[9].visible=true;
				Screen.buttons[10].visible=true;
				Screen.buttons[11].visible=true;
	        }
        Screen.drawSprites(g);    
        if (currentCard != 2) boss.paint(g, LEFT_MARGIN + (((panelWidth >> 1) - (Util.stringWidth(currentLines[cursor2]))) >> 1), centerY + (((bottomLimit >> 1) - Util.fontHeight - cursor.getHeight(0))));
        if (currentCard == 1) {
        	drawPanel(g, cursor, 1, 0, CENTER_X, BOTTOM_Y, ITEM_SPACING, BOTTOM_OFFSET);
        	Util.drawNumberAligned(g, digitFont, '0', 3, String.valueOf(amount), CENTER_X, BOTTOM_Y, 0, 0, 3);
        } else if (currentCard == 2) {
        	if (player != null) drawPanel(g, cursor, 1, 0, LEFT_MARGIN - (cursor.getWidth(1) >> 2), centerY - (cursor.getHeight(1)  >> 2), player.width + (cursor.getWidth(1) << 1), player.height + 1 + (cursor.getHeight(1) << 1));
        }
        Screen.buttons[13].draw(g);
        Screen.buttons[12].draw(g);          
    }
    
    private boolean payCost(int b, int idx) {
    	b -= 1;
        if (cellCounts[3] >= (animTable[idx][b][0]) && cellCounts[4] >= (animTable[idx][b][1]) && cellCounts[5] >= (animTable[idx][b][2])) {
            cellCounts[3] -= (animTable[idx][b][0]);
            cellCounts[4] -= (animTable[idx][b][1]);
            cellCounts[5] -= (animTable[idx][b][2]);
            return true;
        }
        return false;
    }	
    
	private void updateChoice() {
		if (cursor2 % 2 == 0) { // 选取种类
			mode = 1;
			return;
		} 
		if (cursor2 == 1) {
			if (choiceA == 3) {
				result = 0x45;
				return;
			}
		} else if (cursor2 == 3) {
			if (boostLevel == 3) {
				result = 0x45;
				return;
			}
		}
		mode = 2;
		{
			pendingAction2 = 2;
			if (cursor2 == 1) {
				if (choiceA == 1) {
					result = 0x3F;
					return;
				} else {
					result = 0x40;
					return;
				}
			} else if (cursor2 == 3) {
				if (boostLevel == 1) {
					result = 0x41;
					return;
				} else {
					result = 0x42;
					return;
				}
			}
		}
	}
	
	private void handleInput() {
		switch(currentCard) {
		case 0:
			final byte max = (lastVolume == 0 ? (byte)1 : lastVolume == 1 ? (byte)3 : (byte)4);
            if (Screen.isKeyDown(1179648) || Screen.isSpriteVisible(2)) {
            	Screen.queueScreen(0);
            }
            if (Screen.isKeyDown(327712) || Screen.isSpriteVisible(3)) {
            	updateChoice();
            }
            if (Screen.isKeyDown(4100)) {
                int oldRow = cursor2;
            	byte cursor2 = max;
                if (oldRow > 0) cursor2 = (byte)--oldRow;
                this.cursor2 = cursor2; 
                boss.setText(currentLines[cursor2]);
            }
            if (Screen.isKeyDown(8448)) {
                int oldRow = cursor2;
                int cursor2 = 0;
                if (oldRow < max) cursor2 = ++oldRow;
            	this.cursor2 = (byte)cursor2;
            	boss.setText(currentLines[cursor2]);
            }
            for (int i=7;i<=10;i++) {
            	if (Screen.isSpriteVisible(i)) {
            		if (cursor2 != i - 7) {
            			cursor2 = (byte)(i - 7);
            			boss.setText(currentLines[cursor2]);
            		} else {
            			updateChoice();
            		}
            	}
            }
			break;
		case 1:
			int max2;
			if ((max2=cellCounts[6]/(cursor2 == 0 ? 12 : cursor2 == 2 ? 15 : 5)) == 0) {
				amount = 0;
			}
			if (Screen.isKeyDown(1179648) || Screen.isKeyDown(262176) || Screen.isSpriteVisible(3)) {
				mode = 0;
                if (cellCounts[cursor2/2] + amount >= 100) amount = (byte)(99-cellCounts[cursor2/2]);
				cellCounts[6] -= (cursor2 == 0 ? 12 : cursor2 == 2 ? 15 : 5)*amount;
                cellCounts[cursor2/2] += amount;
                amount = 0;
			}
			if (Screen.isKeyDown(65536) || Screen.isSpriteVisible(2)) {
				mode = 0;
				amount = 0;
			}
            int max3 = (cellCounts[6]/(cursor2 == 0 ? 12 : cursor2 == 2 ? 15 : 5));
            if (max3 > 99) { max3 = 99; }
            if (Screen.isKeyDown(16400) || Screen.isSpriteVisible(12)) {
            	if (amount > 0) {
                    amount--;
            	} else {
            		amount = (byte)max3;
            	}
            }
            if (Screen.isKeyDown(32832) || Screen.isSpriteVisible(13)) {
            	if (amount < max3) {
                    amount++;
            	}else {
            		amount = 0;
            	}
            }
			break;
		case 2:
			if (Screen.isKeyDown(327712) || Screen.isSpriteVisible(3)) {
	        	if (result == 0x43 || result == 0x45 || result == 0x44) {
					mode = 0;
					return;
				}
				if (cursor2 == 1){
					if (payCost(choiceA, 0)) {
						result = 0x44;
						choiceA = (byte)(choiceA >= 3 ? 3 : ++choiceA);
					} else {
						result = 0x43;
					}
				} else {
					if (payCost(boostLevel, 1)) {
						result = 0x44;
						boostLevel = (byte)(boostLevel >= 3 ? 3 : ++boostLevel);
					} else {
						result = 0x43;
					}
				}
				showDialogLine();
				return;
			}
			if (Screen.isKeyDown(1179648) || Screen.isSpriteVisible(2)) {
	        	mode = 0;
	        	return;
			}
		}
	}
}
