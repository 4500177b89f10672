/*
 * Loads a tile map from a text asset and answers questions about it: which cel each tile shows,
 * its two integer flags, obstacles, a camera clamped inside the map, drawing of only the tiles in
 * view, and box-versus-map collision. The asset holds, in order: the cel image name with its cel
 * columns and rows, a skipped line, one obstacle flag per cel, the map size, and then three
 * row-by-row grids for cels, flag A and flag B. setGameActivity must run before any constructor
 * call, because the constructor gets both assets and image through the static activity.
 * collisionTest leaves its result in fields that collisionX, collisionY and the direction getters
 * read back, so those getters reflect only the most recent test.
 */
package com.talsalia.engine;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Tilemap {
	private static GameActivity sActivity;
	private static String TAG = "TILEMAP";
	private Image mImage = null;
	private Tile[][] mMap = null;
	private boolean[] mObstacle = null;
	/**
	 * Cels that block only downward movement, such as one-way platforms. The constructor never
	 * reads these from the file, so they all start false until setObstacleOnlyDown changes them.
	 */
	private boolean[] mObstacleOnlyDown = null;
	private int mCols, mRows;
	private int mCelWidth, mCelHeight;
	private int mMapWidth, mMapHeight;
	private int mViewX, mViewY;
	private int mViewWidth, mViewHeight;
	private int mCamX, mCamY;
	/**
	 * Margins that setCamera keeps between the camera rectangle and the map edges.
	 */
	private int mCamPadLeft, mCamPadRight, mCamPadTop, mCamPadBottom;
	private double mCollisionX, mCollisionY;	// Adjusted position so no collision occurs
	/**
	 * Which sides the last collisionTest hit; anyCollision ORs them again.
	 */
	private boolean mCollisionUp, mCollisionDown, mCollisionLeft, mCollisionRight;
	
	public Tilemap(String file) {
		AssetManager assets = sActivity.getAssets();
		try {
			InputStream stream = assets.open(file);
			Scanner in = new Scanner(stream);
			//Read image file
			String imageFile = in.nextLine();
			int celCols = in.nextInt();
			int celRows = in.nextInt();
			// nextInt leaves the line break unread, so this nextLine lets the following nextLine
			// skip the next header line instead of an empty remainder.
			in.nextLine();	// Consume rest of line
			// For example, an 8 by 4 cel sheet gives 32 cels, so exactly 32 obstacle values are
			// read and cel indices run from 0 to 31.
			int cels = celCols * celRows;
			mObstacle = new boolean[cels];
			mObstacleOnlyDown = new boolean[cels];
			//Read obstacle flags
			in.nextLine();	// Skip line
			for (int i = 0; i < cels; i++) {
				mObstacle[i] = in.nextInt() != 0;
			}
			in.nextLine();
			//Read map size
			mCols = in.nextInt();
			mRows = in.nextInt();
			in.nextLine();
			//Create and initialize map tile array
			mMap = new Tile[mCols][mRows];
			//First read cels
			for (int row = 0; row < mRows; row++) {
				for (int col = 0; col < mCols; col++) {
					mMap[col][row] = new Tile();
					// The file numbers cels from 1 and uses 0 for empty, so 0 is stored as -1,
					// which every other method treats as empty, and 5 becomes cel 4.
					mMap[col][row].setCel(in.nextInt() - 1);
				}
				in.nextLine();
			}
			//Then read Flag A values
			for (int row = 0; row < mRows; row++) {
				for (int col = 0; col < mCols; col++) {
					mMap[col][row].setFlagA(in.nextInt());
				}
				in.nextLine();
			}
			//Then read Flag B values
			for (int row = 0; row < mRows; row++) {
				for (int col = 0; col < mCols; col++) {
					mMap[col][row].setFlagB(in.nextInt());
				}
				in.nextLine();
			}
			in.close();
			stream.close();
			// Pixel sizes come from the image. For example, 32 pixel cels and 40 columns give a
			// map 1280 pixels wide. If the image is null, these sizes stay 0.
			mImage = sActivity.getImage(imageFile);
			//Sanity check
			if (mImage != null) {
				mImage.setCols(celCols);
				mImage.setRows(celRows);
				mCelWidth = mImage.getCelWidth();
				mCelHeight = mImage.getCelHeight();
				mMapWidth = mCols * mCelWidth;
				mMapHeight = mRows * mCelHeight;
			}
		} catch (IOException e) {
			mMap = null;
		}
		mViewX = 0;
		mViewY = 0;
		mViewWidth = Screen.getWidth();
		mViewHeight = Screen.getHeight();
	}
	
	/**
	 * Keeps the tiles in the overlapping top-left region and fills the rest with empty tiles. For
	 * example, going from 10x8 to 12x6 keeps columns 0..9 of rows 0..5 and adds columns 10 and 11.
	 * The per-cel obstacle arrays are left as they are.
	 */
	public void changeSize(int cols, int rows) {
		int oldCols = mCols;
		int oldRows = mRows;
		Tile[][] oldMap = mMap;
		mCols = cols;
		mRows = rows;
		mMapWidth = mCols * mCelWidth;
		mMapHeight = mRows * mCelHeight;
		mMap = new Tile[mCols][mRows];
		for (int row = 0; row < Math.min(mRows, oldRows); row++) {
			for (int col = 0; col < Math.min(mCols, oldCols); col++) {
				mMap[col][row] = oldMap[col][row];
			}
		}
		for (int row = 0; row < mRows; row++) {
			for (int col = 0; col < mCols; col++) {
				if (mMap[col][row] == null) {
					mMap[col][row] = new Tile();
				}
			}
		}
	}

	public int getCols() {
		return mCols;
	}

	public int getRows() {
		return mRows;
	}
	
	public int getWidth() {
		return mMapWidth;
	}
	
	public int getHeight() {
		return mMapHeight;
	}
	
	public Image getImage() {
		return mImage;
	}
	
	public int getCelWidth() {
		return mCelWidth;
	}

	public int getCelHeight() {
		return mCelHeight;
	}
	
	public void setObstacle(int cel, boolean flag) {
		// Out-of-range cel numbers are silently ignored, and the range comes from the image's cel
		// count.
		if (cel < 0 || cel >= mImage.getCels()) return;
		mObstacle[cel] = flag;
	}
	
	public void setObstacleOnlyDown(int cel, boolean flag) {
		if (cel < 0 || cel >= mImage.getCels()) return;
		mObstacleOnlyDown[cel] = flag;
	}

	/**
	 * Returns -1 both outside the map and for an empty tile, so callers cannot tell these two
	 * cases apart.
	 */
	public int getCel(int col, int row) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return -1;
		return mMap[col][row].mCel;
	}

	public void setCel(int col, int row, int cel) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return;
		mMap[col][row].mCel = cel;
	}
	
	public void clearCel(int col, int row) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return;
		mMap[col][row].mCel = -1;
	}
	
	public boolean hasObstacle(int col, int row) {
		return hasObstacle(col, row, true);
	}
	
	/**
	 * Outside the map counts as an obstacle, so the edges act as walls. A blocked tile blocks
	 * whatever its cel is, and an empty tile never blocks. With all false, one-way cels are
	 * ignored.
	 */
	public boolean hasObstacle(int col, int row, boolean all) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return true;
		if (mMap[col][row].mBlocked) return true;
		if (mMap[col][row].mCel < 0) return false;
		if (all) {
			return mObstacle[mMap[col][row].mCel];
		}
		return mObstacle[mMap[col][row].mCel] && !mObstacleOnlyDown[mMap[col][row].mCel];
	}
	
	public boolean obstacleAt(double x, double y) {
		return obstacleAt(x, y, true);
	}
	
	public boolean obstacleAt(double x, double y, boolean all) {
		// Rounds first and then divides. For example, x=63.6 rounds to 64, which with 32 pixel
		// cels is column 2.
		if (x < 0 || x >= mMapWidth || y < 0 || y >= mMapHeight) return true;
		return hasObstacle((int)Math.round(x) / mCelWidth, (int)Math.round(y) / mCelHeight, all);
	}
	
	public int getFlagA(int col, int row) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return 0;
		return mMap[col][row].mFlagA;
	}

	public void setFlagA(int col, int row, int value) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return;
		mMap[col][row].mFlagA = value;
	}

	public int getFlagB(int col, int row) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return 0;
		return mMap[col][row].mFlagB;
	}

	public void setFlagB(int col, int row, int value) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return;
		mMap[col][row].mFlagB = value;
	}
	
	/**
	 * Counts tiles whose flag A is positive, while the overload below counts exact matches.
	 */
	public int getFlagACount() {
		int count = 0;
		for (int row = 0; row < mRows; row++) {
			for (int col = 0; col < mCols; col++) {
				if (mMap[col][row].mFlagA > 0) count++;
			}
		}
		return count;
	}

	public int getFlagACount(int flag) {
		int count = 0;
		for (int row = 0; row < mRows; row++) {
			for (int col = 0; col < mCols; col++) {
				if (mMap[col][row].mFlagA == flag) count++;
			}
		}
		return count;
	}

	public int getFlagBCount() {
		int count = 0;
		for (int row = 0; row < mRows; row++) {
			for (int col = 0; col < mCols; col++) {
				if (mMap[col][row].mFlagB > 0) count++;
			}
		}
		return count;
	}

	public int getFlagBCount(int flag) {
		int count = 0;
		for (int row = 0; row < mRows; row++) {
			for (int col = 0; col < mCols; col++) {
				if (mMap[col][row].mFlagB == flag) count++;
			}
		}
		return count;
	}
	
	public void setBlocked(int col, int row, boolean flag) {
		if (col < 0 || col >= mCols || row < 0 || row >= mRows) return;
		mMap[col][row].mBlocked = flag;
	}

	public int getCelAt(int x, int y) {
		// Returns -1 outside the map, the same value as an empty tile.
		if (x < 0 || y < 0 || x >= mMapWidth || y >= mMapHeight) return -1;
		int col = x / mCelWidth;
		int row = y / mCelHeight;
		return mMap[col][row].mCel;
	}	

	public int getCelAt(double x, double y) {
		return getCelAt((int)Math.round(x), (int)Math.round(y));
	}	

	public void setView(int x, int y, int width, int height) {
		mViewX = x;
		mViewY = y;
		mViewWidth = width;
		mViewHeight = height;
	}
	
	/**
	 * Each axis is clamped to the padded map. The low edge is tested first, so the high-edge
	 * branch only runs when the low-edge test passes. For example, with a 1280 pixel map, an 800
	 * pixel view and no padding, x=600 overshoots (600+800 > 1280) and becomes 480. When the map
	 * is narrower than the view, that branch gives a negative camera.
	 */
	public void setCamera(int x, int y) {
		mCamX = x;
		mCamY = y;
		if (mCamX < mCamPadLeft) {
			mCamX = mCamPadLeft;
		} else if (mCamX + mViewWidth > mMapWidth - mCamPadRight) {
			mCamX = mMapWidth - mViewWidth - mCamPadRight;
		}
		if (mCamY < mCamPadTop) {
			mCamY = mCamPadTop;
		} else if (mCamY + mViewHeight > mMapHeight - mCamPadBottom) {
			mCamY = mMapHeight - mViewHeight - mCamPadBottom;
		}
	}
	
	public void setCameraPadding(int left, int right, int top, int bottom) {
		mCamPadLeft = left;
		mCamPadRight = right;
		mCamPadTop = top;
		mCamPadBottom = bottom;
	}
	
	public int getViewWidth() {
		return mViewWidth;
	}

	public int getViewHeight() {
		return mViewHeight;
	}

	public void setCamera(double x, double y) {
		setCamera((int)Math.round(x), (int)Math.round(y));
	}
	
	public int getCameraX() {
		return mCamX;
	}
	
	public int getCameraY() {
		return mCamY;
	}
	
	public int getCameraCenterX() {
		return mCamX + mViewWidth / 2;
	}
	
	public int getCameraCenterY() {
		return mCamY + mViewHeight / 2;
	}
	
	/**
	 * Shifts by half the view so the point lands in the middle, then lets setCamera clamp it.
	 */
	public void centerCamera(int x, int y) {
		setCamera(x - mViewWidth / 2, y - mViewHeight / 2);
	}

	public void centerCamera(double x, double y) {
		setCamera((int)Math.round(x) - mViewWidth / 2, (int)Math.round(y) - mViewHeight / 2);
	}
	
	/**
	 * Tests whether the image's cel rectangle overlaps the camera rectangle in map coordinates.
	 * The >= means an image whose right edge exactly touches the camera's left edge still counts
	 * as visible.
	 */
	public boolean visible(Image image, int x, int y) {
		//TODO: Optimize
		return
			x + image.getCelWidth() >= mCamX && x < mCamX + mViewWidth &&
			y + image.getCelHeight() >= mCamY && y < mCamY + mViewHeight;
	}

	public boolean visible(Image image, double x, double y) {
		return visible(image, (int)Math.round(x), (int)Math.round(y));
	}

	public boolean visible(Bounds bounds) {
		return
			bounds.mX + bounds.mWidth >= mCamX && bounds.mX < mCamX + mViewWidth &&
			bounds.mY + bounds.mHeight >= mCamY && bounds.mY < mCamY + mViewHeight;
	}

	public boolean tileVisible(int col, int row) {
		int x = col * mCelWidth;
		int y = row * mCelHeight;
		return
			x + mCelWidth >= mCamX && x < mCamX + mViewWidth &&
			y + mCelHeight >= mCamY && y < mCamY + mViewHeight;
	}
	
	/**
	 * Truncates to whole pixels and subtracts 1 so that a box ending exactly on a cel boundary
	 * does not reach into the next cel. For example, x=0 with width 32 covers only column 0. This
	 * overload ignores one-way cels, but the int overload below counts them.
	 */
	public boolean safeRect(double x, double y, double width, double height) {
		int minRow = (int)y / mCelHeight;
		int maxRow = (int)(y + height - 1) / mCelHeight;
		int minCol = (int)x / mCelWidth;
		int maxCol = (int)(x + width - 1) / mCelWidth;
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				if (hasObstacle(col, row, false)) return false;
			}
		}
		return true;
	}

	public boolean safeRect(int x, int y, int width, int height) {
		int minRow = y / mCelHeight;
		int maxRow = (y + height - 1) / mCelHeight;
		int minCol = x / mCelWidth;
		int maxCol = (x + width - 1) / mCelWidth;
		for (int row = minRow; row <= maxRow; row++) {
			for (int col = minCol; col <= maxCol; col++) {
				if (hasObstacle(col, row)) return false;
			}
		}
		return true;
	}

	/**
	 * Converts map coordinates to screen coordinates. For example, with the camera at 480 and the
	 * view at 0, map x 500 appears at screen x 20.
	 */
	public int toScreenX(int x) {
		return x - mCamX + mViewX;
	}
	
	public int toScreenY(int y) {
		return y - mCamY + mViewY;
	}

	public double toScreenX(double x) {
		return x - mCamX + mViewX;
	}
	
	public double toScreenY(double y) {
		return y - mCamY + mViewY;
	}

	public int toTileX(double x) {
		return (int)Math.round(x) / mCelWidth;
	}
	
	public int toTileY(double y) {
		return (int)Math.round(y) / mCelHeight;
	}

	public int toTileX(int x) {
		return x / mCelWidth;
	}
	
	public int toTileY(int y) {
		return y / mCelHeight;
	}

	/**
	 * Lets callers draw in map coordinates, clipped to the view. It must be paired with
	 * restoreTransform, which undoes the same translation and clears the clip.
	 */
	public void transform(Graphics g) {
		g.translate(-mCamX + mViewX, -mCamY + mViewY);
		g.setClipRect(mViewX, mViewY, mViewWidth, mViewHeight);
	}

	public void restoreTransform(Graphics g) {
		g.translate(-(-mCamX + mViewX), -(-mCamY + mViewY));
		g.clearClipRect();
	}

	/**
	 * Does nothing when loading failed or no image was found.
	 */
	public void draw(Graphics g) {
		//Safety check
		if (mMap == null || mImage == null) return;
		g.setClipRect(mViewX, mViewY, mViewWidth, mViewHeight);
		//Only draw the cels that cover the view
		int beginCol = mCamX / mCelWidth;
		int beginRow = mCamY / mCelHeight;
		int offsetX = mCamX % mCelWidth;
		int offsetY = mCamY % mCelHeight;
		// The +2 covers the partly shown cels at both edges when the camera is not cel-aligned.
		// For example, camera x 40 with 32 pixel cels gives beginCol 1 and offsetX 8, and an 800
		// pixel view gives endCol 28 before clamping.
		int endCol = beginCol + (mViewWidth / mCelWidth) + 2;
		int endRow = beginRow + (mViewHeight / mCelHeight) + 2;
		if (endCol > mCols) endCol = mCols;
		if (endRow > mRows) endRow = mRows;
		//Draw map cels
		// A map smaller than the view has a negative camera: its drawing starts at column and row 0.
		for (int row = Math.max(beginRow, 0); row < endRow; row++) {
			for (int col = Math.max(beginCol, 0); col < endCol; col++) {
				if (mMap[col][row].mCel >= 0) {
					// With a negative camera the division and remainder both truncate toward zero.
					// For example, camera x -100 gives beginCol -3 and offsetX -4, so column 0 is
					// drawn at viewX + 96 + 4 = viewX + 100, matching map pixel 0.
					int x = mViewX + (col - beginCol) * mCelWidth - offsetX;
					int y = mViewY + (row - beginRow) * mCelHeight - offsetY;
					g.drawImageCel(mImage, x, y, mMap[col][row].mCel);
				}
			}
		}		
		g.clearClipRect();
	}

	public void drawCel(Graphics g, int col, int row) {
		//Safety check
		if (mMap == null || mImage == null) return;
		g.setClipRect(mViewX, mViewY, mViewWidth, mViewHeight);
		//Draw map cel
		if (mMap[col][row].mCel >= 0) {
			// Positions a single tile through toScreenX/Y rather than the loop arithmetic that
			// draw uses.
			int x = toScreenX(col * mCelWidth);
			int y = toScreenY(row * mCelHeight);
			g.drawImageCel(mImage, x, y, mMap[col][row].mCel);
		}
		g.clearClipRect();
	}

	/**
	 * Resolves horizontal motion first, then vertical motion at the resolved X, so a box blocked
	 * on one axis can still slide along the other. Only the column or row next to the box is
	 * examined.
	 */
	public boolean collisionTest(double x, double y, double width, double height, double dx, double dy) {
		mCollisionUp = false;
		mCollisionDown = false;
		mCollisionLeft = false;
		mCollisionRight = false;
		// The rows covered by the box, clamped into the map so that the scans below stay in range.
		int topRow = (int)y / mCelHeight;
		int bottomRow = (int)(y + height - 1) / mCelHeight;
		if (topRow < 0) topRow = 0;
		if (topRow > mRows - 1) topRow = mRows - 1;
		if (bottomRow < 0) bottomRow = 0;
		if (bottomRow > mRows - 1) bottomRow = mRows - 1;
		//First, horizontal
		mCollisionX = x + dx;
		if (dx < 0) {
			if (mCollisionX < 0) {
				mCollisionX = 0;
				mCollisionLeft = true;
			} else {
				//Towards left
				int col = (int)x / mCelWidth - 1;
				if (col < 0) col = 0;
				double checkX = col * mCelWidth + mCelWidth;
				if (checkX >= mCollisionX) {
					for (int row = topRow; row <= bottomRow; row++) {
						int cel = mMap[col][row].mCel;
						// && binds tighter than ||, so a blocked tile stops the box whatever its
						// cel. One-way cels never block sideways.
						if (cel >= 0 && mObstacle[cel] && !mObstacleOnlyDown[cel] || mMap[col][row].mBlocked) {
							mCollisionX = checkX;
							mCollisionLeft = true;
							break;
						}						
					}
				}
			}
		} else if (dx > 0) {
			if (x + width + dx > mMapWidth) {
				mCollisionX = mMapWidth - width;
				mCollisionRight = true;
			} else {
				//Towards right
				int col = (int)(x + width - 1) / mCelWidth + 1;
				double checkX = col * mCelWidth;
				if (checkX < x + width + dx) {
					for (int row = topRow; row <= bottomRow; row++) {
						int cel = mMap[col][row].mCel;
						if (cel >= 0 && mObstacle[cel] && !mObstacleOnlyDown[cel] || mMap[col][row].mBlocked) {
							mCollisionX = checkX - width;
							mCollisionRight = true;
							break;
						}						
					}
				}
			}
		}
		//Then vertical
		int leftCol = (int)mCollisionX / mCelWidth;
		int rightCol = (int)(mCollisionX + width - 1) / mCelWidth;
		if (leftCol < 0) leftCol = 0;
		if (leftCol > mCols - 1) leftCol = mCols - 1;
		if (rightCol < 0) rightCol = 0;
		if (rightCol > mCols - 1) rightCol = mCols - 1;
		mCollisionY = y + dy;
		if (dy < 0) {
			if (mCollisionY < 0) {
				mCollisionY = 0;
				mCollisionUp = true;
			} else {
				//Towards up
				int row = (int)y / mCelHeight - 1;
				if (row < 0) row = 0;
				double checkY = row * mCelHeight + mCelHeight;
				if (checkY >= mCollisionY) {
					for (int col = leftCol; col <= rightCol; col++) {
						int cel = mMap[col][row].mCel;
						if (cel >= 0 && mObstacle[cel] && !mObstacleOnlyDown[cel] || mMap[col][row].mBlocked) {
							mCollisionY = checkY;
							mCollisionUp = true;
							break;
						}						
					}
				}
			}			
		} else if (dy > 0) {
			if (y + height + dy > mMapHeight) {
				mCollisionY = mMapHeight - height;
				mCollisionDown = true;
			} else {
				//Towards down, cels that only block downwards count here
				int row = (int)(y + height - 1) / mCelHeight + 1;
				double checkY = row * mCelHeight;
				if (checkY < y + height + dy) {
					for (int col = leftCol; col <= rightCol; col++) {
						int cel = mMap[col][row].mCel;
						// Unlike the other three directions, one-way cels count here.
						if (cel >= 0 && mObstacle[cel] || mMap[col][row].mBlocked) {
							mCollisionY = checkY - height;
							mCollisionDown = true;
							break;
						}						
					}
				}
			}
		}
		return mCollisionUp || mCollisionDown || mCollisionLeft || mCollisionRight;
	}

	public boolean collisionTest(Image image, double x, double y, double dx, double dy) {
		return collisionTest(x, y, image.getCelWidth(), image.getCelHeight(), dx, dy);
	}

	/**
	 * Writes the resolved position back into bounds, which moves it.
	 */
	public boolean collisionTest(Bounds bounds, double dx, double dy) {
		boolean result = collisionTest(bounds.mX, bounds.mY, bounds.mWidth, bounds.mHeight, dx, dy);
		bounds.mX = mCollisionX;
		bounds.mY = mCollisionY;
		return result;
	}

	public boolean collisionTest(Image image, double x, double y, double dx, double dy, int hotspotX, int hotspotY, int hotspotWidth, int hotspotHeight) {
		// The hotspot values inset the box: it starts hotspotX/hotspotY into the cel, and
		// hotspotWidth/hotspotHeight are trimmed from the right and bottom. For example, a 32
		// pixel cel with hotspotX 4 and hotspotWidth 4 tests a 24 pixel box at x+4. The result is
		// then shifted back to the image's top-left corner.
		boolean result = collisionTest(x + hotspotX, y + hotspotY, image.getCelWidth() - hotspotX - hotspotWidth, image.getCelHeight() - hotspotY - hotspotHeight, dx, dy);
		mCollisionX -= hotspotX;
		mCollisionY -= hotspotY;
		return result;
	}
	
	public double collisionX() {
		return mCollisionX;
	}

	public double collisionY() {
		return mCollisionY;
	}
	
	public boolean collisionUp() {
		return mCollisionUp;
	}
	
	public boolean collisionDown() {
		return mCollisionDown;
	}
	
	public boolean collisionLeft() {
		return mCollisionLeft;
	}
	
	public boolean collisionRight() {
		return mCollisionRight;
	}

	public boolean anyCollision() {
		return mCollisionUp || mCollisionDown || mCollisionLeft || mCollisionRight;
	}

	/**
	 * Must be set before the first Tilemap is built, since the constructor dereferences sActivity.
	 */
	static void setGameActivity(GameActivity activity) {
		sActivity = activity;
	}
	
	/**
	 * One map cell. mCel -1 means empty, and mBlocked makes the cell an obstacle regardless of its
	 * cel.
	 */
	private class Tile {
		int mCel = -1;
		int mFlagA = 0;
		int mFlagB = 0;
		boolean mBlocked = false;
		
		Tile() {

		}

		void setCel(int cel) {
			mCel = cel;
		}
		
		void setFlagA(int flag) {
			mFlagA = flag;
		}

		void setFlagB(int flag) {
			mFlagB = flag;
		}
		
		void setBlocked(boolean flag) {
			mBlocked = flag;
		}
	}	
}
