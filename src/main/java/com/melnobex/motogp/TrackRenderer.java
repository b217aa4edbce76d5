/*
 * Builds and animates a scanline road for a race view. The profile in trackLine maps distance to
 * screen rows, and sixteen lane markers move along it at the racer's speed. Events keyed to the
 * racer's segment start curves, which bend rows sideways through baseOffsets and rowShifts, or
 * crests, which move rows vertically through columnOffsets. render walks the rows from the horizon
 * down, stretching each row over any vertical gap and drawing edge images chosen by stripe colour
 * and by the highlight window between markerB and markerA. Call buildSineTable and buildTables
 * (after trackData is set), then reset and placeSprites, then update and render each frame; render
 * also prepares rowShifts and the curve for the next frame.
 */
package com.melnobex.motogp;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrackRenderer {
   /**
    * Road profile, copied into trackLine from index 233 by buildTables; its length also fixes
    * trackSize.
    */
   int[] trackData;
   /**
    * Flat pairs of segment and value read by advanceTrack; index + 1 is read after checking only
    * the index, so the length must be even.
    */
   int[] eventData;
   /**
    * Sequence of layoutTable row numbers; entry 0 is spawned by placeSprites and each later entry
    * when lane 0 wraps, with 0 meaning nothing to spawn.
    */
   int[] layoutIds;
   /**
    * Per-row sideways bend from the current curve, rebuilt in updateHorizon and folded into
    * rowShifts at the end of render.
    */
   static int[] baseOffsets = new int[120];
   /**
    * Per-row vertical displacement during a crest; only entries below 120 are touched here.
    */
   static int[] columnOffsets = new int[720];
   /**
    * Lane marker positions along the profile in 1/16 units, so value >> 4 is a trackLine index.
    */
   static int[] lanePositions = new int[32];
   /**
    * Offset each row started from during the last render.
    */
   static int[] rowDepths = new int[120];
   /**
    * Maps a distance index to a screen row: 0 before index 233, then trackData, and 110 at index
    * 470, where markerA is pinned during a curve.
    */
   static int[] trackLine = new int[500];
   /**
    * Per-row edge x widening from the horizon; render uses index 0 as the left edge and 3 as the
    * right edge, and 1 and 2 are narrower bounds.
    */
   static int[][] horizonBounds = new int[4][120];
   static int[] rowShifts = new int[120];
   /**
    * Alternating stripe colours; 255 also selects which edge image pair render draws.
    */
   static int[] stripeColors = new int[]{255, 14737632};
   /**
    * Indexed by screen row, holding the stripe colour that starts at that row, or 0.
    */
   static int[] stripeMarks = new int[210];
   /**
    * Per-track offset of 0 or 4 into sceneImages, selecting the right-edge image pair.
    */
   static int[] imageVariant = new int[]{0, 4, 0, 4, 4, 4, 0, 4, 4, 0, 0, 0, 0, 0, 0};
   static int[] levelLengths = new int[]{269, 299, 273, 251, 296, 240, 236, 343, 304, 248, 192, 237, 226, 215, 186};
   /**
    * Sine in degrees scaled by 256, filled by buildSineTable.
    */
   static short[] sineTable = new short[450];
   /**
    * Right edge uses 0 + variant or 1 + variant, left edge uses 2 or 3.
    */
   Image[] sceneImages = new Image[6];
   /**
    * Entries 0 and 2 replace the left edge inside the highlight window, 1 and 3 the right edge.
    */
   Image[] highlightImages = new Image[4];
   int[] layout;
   int[] events;
   int levelLength = 0;
   static int xOffset = -80;
   /**
    * Screen y of row 0; each row is drawn at horizonY plus its offset plus its index.
    */
   static int horizonY = 132;
   /**
    * Nonzero while a crest runs; its value, 200 or more from the event, is the divisor scaling the
    * crest height.
    */
   int slideTimer = 0;
   int scrollOffset = 0;
   int angle = 0;
   int zPos = 0;
   int roadPos = 0;
   int trackSize = 0;
   int fillStartY = 0;
   int minIndex;
   int currentOffset;
   int curveOffset = 0;
   int distance = 0;
   /**
    * markerA and markerB are trackLine indices bounding the highlighted rows; markerA of 0 turns
    * the highlight off.
    */
   int markerA = 0;
   int turnDirection = 0;
   int markerB = 0;
   int eventIndexA = 0;
   int layoutIndex = 0;
   int baseX = 0;
   int eventIndex = 0;
   int curvature = 0;
   int curveActive = 0;
   /**
    * Sprite layouts as flat triples of type, x offset and lateral position; row 0 is empty.
    */
   public static final int[][] layoutTable = new int[][]{
         new int[0],
         {2, 160, 0, 30, 140, 0, 30, 100, 0, 30, 60, 0, 30, 20, 0, 31, 120, -600, 32, 220, -600, 31, 320, -600, 32, 420, -600, 31, 520, -600, 8, 120, 600, 12, 220, 600, 8, 320, 600, 12, 420, 600},
         {2, 160, 0, 30, 140, 0, 30, 100, 0, 30, 60, 0, 30, 20, 0, 22, 110, -600, 22, 170, -600, 22, 230, -600, 22, 290, -600, 31, 100, 600, 31, 200, 600, 31, 300, 600, 31, 400, 600},
         {2, 160, 0, 30, 140, 0, 30, 100, 0, 30, 60, 0, 30, 20, 0, 22, 110, 600, 22, 170, 600, 22, 230, 600, 22, 290, 600, 31, 100, -600, 31, 200, -600, 31, 300, -600, 31, 400, -600, 10, 100, -600, 10, 200, -600, 10, 300, -600},
         {12, 100, -600, 8, 150, -600, 7, 200, -600, 12, 250, -600, 7, 300, -600, 8, 350, -600, 12, 400, -600},
         {36, 10, -600, 25, 20, -600, 36, 110, -600, 36, 210, -600, 36, 310, -600, 36, 410, -600, 12, 0, -600, 8, 100, -600, 12, 200, -600, 8, 300, -600, 12, 400, -600, 12, 0, 600, 8, 100, 600, 12, 200, 600, 8, 300, 600, 12, 400, 600},
         {2, 160, 0, 30, 140, 0, 30, 100, 0, 30, 60, 0, 30, 20, 0, 36, 10, 600, 25, 0, 700, 36, 110, 600, 36, 210, 600, 26, 200, 700, 36, 310, 600, 36, 410, 600, 22, 110, -600, 22, 170, -600, 22, 230, -600, 22, 290, -600},
         {2, 160, 0, 30, 140, 0, 30, 100, 0, 30, 60, 0, 30, 20, 0, 31, 100, -600, 31, 200, -600, 31, 300, -600, 23, 100, -600, 23, 200, -600, 23, 300, -600, 31, 100, 600, 31, 200, 600, 31, 300, 600, 31, 400, 600},
         {36, 10, 600, 25, 0, 700, 36, 110, 600, 36, 210, 600, 26, 200, 700, 36, 310, 600, 36, 410, 600, 25, 400, 700, 12, 0, 600, 8, 100, 600, 12, 200, 600, 8, 300, 600, 12, 400, 600, 12, 0, -600, 8, 100, -600, 12, 200, -600, 8, 300, -600, 12, 400, -600},
         {28, 90, 400, 12, 100, 600, 28, 190, 400, 8, 200, 600, 28, 290, 400, 7, 300, 600, 28, 390, 400, 12, 400, 600},
         {22, 10, 600, 22, 210, 600, 22, 410, 600},
         {34, 0, 600, 35, 50, 600, 34, 100, 600, 35, 150, 600, 34, 200, 600, 35, 250, 600, 34, 300, 600, 35, 350, 600, 34, 400, 600, 12, 0, -600, 8, 100, -600, 7, 200, -600, 12, 300, -600, 8, 400, -600},
         {34, 0, -600, 35, 50, -600, 34, 100, -600, 35, 150, -600, 34, 200, -600, 35, 250, -600, 34, 300, -600, 35, 350, -600, 34, 400, -600, 12, 0, 600, 8, 100, 600, 7, 200, 600, 12, 300, 600, 8, 400, 600},
         {4, 50, 0, 4, 200, 0, 4, 350, 0, 12, 0, 600, 8, 100, 600, 7, 200, 600, 12, 300, 600, 8, 400, 600, 12, 0, -600, 8, 100, -600, 7, 200, -600, 12, 300, -600, 8, 400, -600},
         {10, 0, -600, 10, 100, -600, 10, 200, -600, 10, 300, -600, 10, 400, -600, 31, 0, -600, 31, 100, -600, 31, 200, -600, 31, 300, -600, 31, 400, -600},
         {11, 0, 600, 11, 100, 600, 11, 200, 600, 11, 300, 600, 11, 400, 600, 31, 0, 600, 31, 100, 600, 31, 200, 600, 31, 300, 600, 31, 400, 600},
         {33, 0, 0},
         {31, 0, -600, 32, 100, -600, 31, 200, -600, 32, 300, -600, 31, 400, -600, 34, 0, 600, 35, 50, 600, 34, 100, 600, 35, 150, 600, 34, 200, 600, 35, 250, 600, 34, 300, 600, 35, 350, 600, 34, 400, 600},
         {31, 0, 600, 32, 100, 600, 31, 200, 600, 32, 300, 600, 31, 400, 600, 12, 0, -600, 8, 100, -600, 7, 200, -600, 12, 300, -600, 8, 400, -600},
         {33, 0, 0},
         {2, 160, 0, 30, 140, 0, 30, 100, 0, 30, 60, 0, 30, 20, 0, 22, 110, 600, 22, 170, 600, 22, 230, 600, 22, 290, 600, 31, 100, -600, 31, 200, -600, 31, 300, -600, 31, 400, -600, 10, 100, -600, 10, 200, -600, 10, 300, -600},
         {2, 160, 0, 30, 140, 0, 30, 100, 0, 30, 60, 0, 30, 20, 0, 12, 120, -600, 12, 220, -600, 12, 320, -600, 12, 420, -600, 12, 520, -600, 31, 120, 600, 32, 220, 600, 31, 320, 600, 32, 420, 600, 11, 120, 600, 11, 220, 600, 11, 320, 600},
         {25, 0, -700, 25, 100, -700, 25, 150, -500, 2, 160, 0, 26, 200, -500, 26, 250, -700, 26, 350, -500, 26, 400, -700},
         {25, 0, -510, 26, 40, -500, 25, 110, -700, 25, 155, -500, 26, 190, -530, 25, 230, -700, 25, 350, -520, 26, 360, -500, 26, 400, -700, 26, 0, 500, 25, 30, 550, 25, 80, 700, 26, 110, 510, 25, 220, 505, 26, 260, 700, 26, 310, 500, 25, 350, 550, 25, 390, 700},
         {22, 10, 600, 22, 210, -600, 22, 410, 600},
         {25, 0, -510, 26, 40, -500, 25, 100, -500, 26, 25, -530, 25, 350, -520, 26, 360, -500, 26, 0, 500, 25, 30, 550, 26, 150, 510, 25, 220, 505, 26, 310, 500, 25, 350, 550},
         {37, 0, 400, 37, 120, -460, 37, 180, 400, 37, 230, -460, 37, 310, 400},
         {37, 0, 400},
         {4, 50, 0, 4, 200, 0}};
   /**
    * First quadrant of sine from 0 to 90 degrees, scaled so that 90 degrees is 256.
    */
   public static final short[] sineValues = new short[]{0, 4, 8, 13, 17, 22, 26, 31, 35, 40, 44, 48, 53, 57, 61, 66, 70, 74, 79, 83, 87, 91, 95, 100, 104, 108, 112, 116, 120, 124, 128, 131, 135, 139, 143, 146, 150, 154, 157, 161, 164, 167, 171, 174, 177, 181, 184, 187, 190, 193, 196, 198, 201, 204, 207, 209, 212, 214, 217, 219, 221, 223, 226, 228, 230, 232, 233, 235, 237, 238, 240, 242, 243, 244, 246, 247, 248, 249, 250, 251, 252, 252, 253, 254, 254, 255, 255, 255, 255, 255, 256};

   /**
    * Restores per-race state; layoutIds and eventData must already be set because they become the
    * active layout and events, and trackChoice must index levelLengths.
    */
   public final void reset(RaceCanvas canvas) {
      this.eventIndex = 0;
      this.eventIndexA = 0;
      this.layoutIndex = 0;
      this.trackSize = 0;
      this.curvature = 0;
      this.curveOffset = 0;
      this.markerA = 0;
      this.curveActive = 0;
      this.turnDirection = 0;
      this.scrollOffset = 400;
      this.angle = 150;
      this.zPos = 500;
      this.roadPos = 500;
      this.slideTimer = 0;
      byte trackIndex = canvas.trackChoice;
      this.layout = this.layoutIds;
      this.events = this.eventData;
      this.levelLength = levelLengths[trackIndex];
   }

   /**
    * Rewinds the layout and event cursors, then spawns the first layout's sprites; layoutIds must
    * be non-empty.
    */
   public final void placeSprites(RaceCanvas canvas) {
      this.layoutIndex = 0;
      this.eventIndexA = 0;
      this.eventIndex = 0;

      // each layout entry is a triple: sprite type, x offset, lateral position
      for (int i = 0; i < layoutTable[this.layout[this.layoutIndex]].length; i += 3) {
         // The x argument parses as (baseX + offset) << 4 because + binds tighter than <<; baseX
         // 300 and offset 160 give 7360.
         canvas.addSprite(layoutTable[this.layout[this.layoutIndex]][i],
               this.baseX + layoutTable[this.layout[this.layoutIndex]][i + 1] << 4, layoutTable[this.layout[this.layoutIndex]][i + 2]);
      }
   }

   public final void update(RaceCanvas canvas) {
      // advanceTrack runs first, so a crest or curve started this frame is already seen by
      // updateHorizon.
      this.advanceTrack(canvas);
      this.updateHorizon(canvas);
   }

   /**
    * Needs trackData set; rebuilds the edge bounds, the profile and the lane spacing.
    */
   public final void buildTables() {
      int outerStep = 0;
      int innerStep = 0;

      for (int row = 0; row < 120; row++) {
         // Outer edges spread 3.1 px per row and inner ones 3.3, so at row 10 the outer pair is
         // 135 and 215.
         horizonBounds[0][row] = 166 - outerStep / 100;
         horizonBounds[3][row] = 184 + outerStep / 100;
         horizonBounds[1][row] = 158 - innerStep / 100;
         horizonBounds[2][row] = 182 + innerStep / 100;
         rowShifts[row] = 0;
         outerStep += 310;
         innerStep += 330;
      }

      for (int i = 0; i < trackLine.length; i++) {
         trackLine[i] = 0;
      }

      // The profile starts at 233, so distance indices below it map to row 0.
      int pos = 233;

      for (int i = 0; i < this.trackData.length; i++) {
         trackLine[pos] = this.trackData[i];
         pos++;
      }

      // Written after the copy, so it replaces trackData's value there when the data reaches that
      // far.
      trackLine[470] = 110;
      this.trackSize = pos;

      for (int lane = 0; lane < 16; lane++) {
         // Parses as (lane * (trackSize / 16)) << 4; with trackSize 473 the spacing is 29, so lane
         // 3 starts at 1392.
         lanePositions[lane] = lane * (this.trackSize / 16) << 4;
      }

      // baseOffsets has 120 entries, so only the first 120 of columnOffsets are cleared.
      for (int i = 0; i < baseOffsets.length; i++) {
         baseOffsets[i] = 0;
         columnOffsets[i] = 0;
      }
   }

   /**
    * While slideTimer is set, recomputes the crest offsets and finds the topmost row for the
    * ground fill; then bends rows for the current curve.
    */
   private final void updateHorizon(RaceCanvas canvas) {
      int pending = 0;
      if (this.slideTimer > 0) {
         int depth = this.slideTimer;
         int lastValue = -999;
         int anchorAngle = -1;
         int count = 0;
         // With depth 256, depthShift is 100, and a sine of 256 gives an offset of -200, lifting
         // that row 200 px.
         int depthShift = 25600 / depth;

         for (int i = 0; i < 110; i++) {
            columnOffsets[i] = 0;
         }

         // At least 1 while moving, so the crest keeps progressing at low speed.
         int step = canvas.racerSpeed[0] >> 6;
         if (step == 0 && canvas.racerSpeed[0] > 0) {
            step = 1;
         }

         this.scrollOffset = 0;
         this.angle = this.angle - step;
         if (this.angle < 0) {
            this.angle += 360;
         }

         this.roadPos -= step;
         // Once roadPos passes -270 the crest ends, but the offsets below still apply for this
         // frame.
         if (this.roadPos < -270) {
            this.slideTimer = 0;
         }

         this.zPos = this.roadPos;
         int rowAngle = this.angle;

         // A row is written only where the profile value changes, so it takes the angle of its
         // first index; rowAngle and zPos advance for every index, and zPos from 0 to 330 decides
         // raised or flat.
         for (int pos = 230; pos < 470; pos++) {
            if (trackLine[pos] != lastValue) {
               int sineIndex = rowAngle - 90;
               if (sineIndex < 0) {
                  sineIndex += 360;
               }

               if (sineIndex >= 360) {
                  sineIndex -= 360;
               }

               if (sineIndex >= 360) {
                  sineIndex -= 360;
               }

               // scrollOffset is 0 here, so column is the profile row itself, wrapped at 510.
               int column = trackLine[pos] + this.scrollOffset;
               if (column >= 510) {
                  column -= 510;
               }

               if (column < 110) {
                  if (this.zPos <= 330 && this.zPos >= 0) {
                     columnOffsets[column] = -sineTable[sineIndex] * 100 / depth - depthShift;
                     // Three entries are written so neighbouring rows without their own profile
                     // entry also get an offset.
                     columnOffsets[column + 1] = -sineTable[sineIndex] * 100 / depth - depthShift;
                     columnOffsets[column + 2] = -sineTable[sineIndex] * 100 / depth - depthShift;
                     // Row 3's angle is kept so rows 0 to 2 can be filled afterwards.
                     if (column == 3) {
                        anchorAngle = rowAngle;
                     }
                  } else {
                     columnOffsets[column] = 0;
                     columnOffsets[column + 1] = 0;
                     columnOffsets[column + 2] = 0;
                  }
               }

               lastValue = trackLine[pos];
            }

            rowAngle++;
            this.zPos++;
         }

         // fill the first three columns backwards from the anchor angle
         if (anchorAngle != -1) {
            int col = 2;

            // Angles step back 5 degrees per row, so rows 2, 1 and 0 use the anchor minus 5, 10
            // and 15.
            while (col >= 0) {
               anchorAngle -= 5;
               int sineIndex = anchorAngle - 90;
               if (sineIndex < 0) {
                  sineIndex += 360;
               }

               if (sineIndex >= 360) {
                  sineIndex -= 360;
               }

               if (sineIndex >= 360) {
                  sineIndex -= 360;
               }

               columnOffsets[col] = -sineTable[sineIndex] * 100 / depth - depthShift;
               col--;
            }
         }
      }

      // Without a crest the fill starts at the horizon; during one it starts at the smallest
      // horizonY + offset + row, and minIndex keeps the first row reaching it so render hides rows
      // above.
      this.fillStartY = horizonY;
      this.minIndex = 0;
      if (this.slideTimer > 0) {
         this.fillStartY = 1000;

         for (int i = 0; i < 110; i++) {
            if (horizonY + columnOffsets[i] + i < this.fillStartY) {
               this.fillStartY = horizonY + columnOffsets[i] + i;
               this.minIndex = i;
            }
         }
      }

      // Over 90 degrees sinePart grows from 0 to about curvature as the index runs from 0 to about
      // curveOffset, so row 0 shifts by -curvature and rows near curveOffset by about 0; with
      // curveOffset 0 only entries 0 and 1 are written.
      for (int i = 0; i < 90; i++) {
         int sinePart = sineTable[i] * this.curvature >> 8;
         int cosPart = sineTable[i + 90] * this.curveOffset >> 8;
         baseOffsets[this.curveOffset - cosPart] = sinePart - this.curvature;
         baseOffsets[this.curveOffset - cosPart + 1] = sinePart - this.curvature;
      }
   }

   /**
    * Consumes at most one pair from each event cursor per frame, moves the lanes by the racer's
    * speed and spawns the next layout when lane 0 wraps.
    */
   private final void advanceTrack(RaceCanvas canvas) {
      int speed = canvas.racerSpeed[0];
      this.baseX = 300 + (canvas.racerPos[0] >> 4);
      // This cursor fires one segment early and only sets the negated turnDirection for values
      // below 200, so the highlight side is set before the curve starts.
      if (this.eventIndexA < this.events.length && this.events[this.eventIndexA] == canvas.racerSegment[0] + 1) {
         if (this.events[this.eventIndexA + 1] < 200) {
            this.turnDirection = -this.events[this.eventIndexA + 1];
         }

         this.eventIndexA += 2;
      }

      // Values of 200 or more start a crest with that depth, other nonzero values start a curve
      // with that curvature, and 0 ends the curve so render lets curvature decay.
      if (this.eventIndex < this.events.length && this.events[this.eventIndex] == canvas.racerSegment[0]) {
         if (this.events[this.eventIndex + 1] != 0) {
            if (this.events[this.eventIndex + 1] >= 200) {
               this.roadPos = 280;
               this.angle = 290;
               this.slideTimer = this.events[this.eventIndex + 1];
            } else {
               this.curveActive = 1;
               this.curvature = this.events[this.eventIndex + 1];
               this.curveOffset = 0;
               this.distance = 0;
               this.markerA = 100;
               this.markerB = 270;
            }
         } else {
            this.curveActive = 0;
         }

         this.eventIndex += 2;
         if (this.eventIndex >= this.events.length) {
            this.markerA = 100;
            this.markerB = 270;
         }
      }

      // Since distance is reset at each curve start, render turns it into curveOffset through
      // trackLine.
      this.distance += speed;

      for (int lane = 0; lane < 16; lane++) {
         lanePositions[lane] += speed;
         // With trackSize 473, a marker at 7560 plus speed 32 gives 7592, index 474, so it drops
         // to 24.
         if (lanePositions[lane] >> 4 >= this.trackSize) {
            lanePositions[lane] = lanePositions[lane] - (this.trackSize << 4);
            if (lane == 0) {
               this.layoutIndex++;
               // Only lane 0's wrap advances the layout; the x argument parses as in placeSprites.
               if (this.layoutIndex < this.layout.length && this.layout[this.layoutIndex] != 0) {
                  for (int i = 0; i < layoutTable[this.layout[this.layoutIndex]].length; i += 3) {
                     canvas.addSprite(layoutTable[this.layout[this.layoutIndex]][i],
                           this.baseX + layoutTable[this.layout[this.layoutIndex]][i + 1] << 4,
                           layoutTable[this.layout[this.layoutIndex]][i + 2]);
                  }
               }
            }
         }
      }
   }

   /**
    * Draws the road rows, then prepares rowShifts, the highlight markers and the curve for the
    * next frame; sceneImages[0] must be loaded because its width places the left edges.
    */
   public final void render(Graphics g, RaceCanvas canvas) {
      int colorIndex = 0;
      int stripeColor = stripeColors[colorIndex];
      int[] marks = stripeMarks;
      int width = canvas.getScreenWidth();
      int height = canvas.getScreenHeight();
      int edgeWidth = this.sceneImages[0].getWidth();
      int drawn = 0;
      int trackIndex = canvas.trackChoice;
      int variant = imageVariant[trackIndex];
      this.currentOffset = columnOffsets[0];
      int rowCount = 0;

      for (int i = 0; i < 210; i++) {
         marks[i] = 0;
      }

      // Each lane marks the row at its distance with alternating colours; unmarked rows keep the
      // colour of the last mark above, so trackLine values under lanes must stay below 210.
      for (int lane = 0; lane < 16; lane++) {
         marks[trackLine[lanePositions[lane] >> 4]] = stripeColors[lane & 1];
      }

      g.setClip(0, 0, width, height);

      for (int row = 0; row < 110 && horizonY + this.currentOffset + row < height; row++) {
         // Without a crest this matches row 0 when its offset is 0.
         if (horizonY + row + columnOffsets[row] == this.fillStartY) {
            g.setColor(4210752);
            g.fillRect(0, this.fillStartY + 1, width, height - this.fillStartY);
         }

         if (marks[row] != 0) {
            stripeColor = marks[row];
         }

         rowDepths[row] = this.currentOffset;
         int done = 0;
         int leftStep = 0;
         int leftAccum = 0;
         int rightAccum = 0;
         int rightStep = 0;
         // When this row's offset differs from the previous one, the edge change to row + 1 is
         // spread over the gap in 8.8 fixed point: 6 px over a 3 px gap gives 512, 2 px per
         // scanline.
         if (this.currentOffset - columnOffsets[row] != 0) {
            leftStep = (horizonBounds[0][row] + rowShifts[row] - (horizonBounds[0][row + 1] + rowShifts[row + 1]) << 8)
                  / (this.currentOffset - columnOffsets[row]);
            rightStep = (horizonBounds[3][row] + rowShifts[row] - (horizonBounds[3][row + 1] + rowShifts[row + 1]) << 8)
                  / (this.currentOffset - columnOffsets[row]);
         }

         // Rows above minIndex are hidden behind the crest, and row 0 is never drawn.
         if (row > 0 && row >= this.minIndex) {
            // draw scanlines until the offset reaches this row's column offset
            while (done == 0) {
               int y = horizonY + this.currentOffset + row;
               int leftX = horizonBounds[0][row] + rowShifts[row] + xOffset + (leftAccum >> 8);
               int rightX = horizonBounds[3][row] + rowShifts[row] + xOffset + (rightAccum >> 8);
               // Inside the highlight window on the turn's side, a highlight image replaces the
               // normal edge image.
               if (stripeColor == 255) {
                  if (rightX < width) {
                     // The right image is never placed left of -32.
                     if (rightX < -32) {
                        rightX = -32;
                     }

                     if (this.markerA > 0 && this.turnDirection > 0 && row < trackLine[this.markerA] && row > trackLine[this.markerB]) {
                        g.drawImage(this.highlightImages[1], rightX, y, 0);
                     } else {
                        g.drawImage(this.sceneImages[0 + variant], rightX, y, 0);
                     }
                  }

                  if (leftX >= 0) {
                     // The left image ends at leftX but never starts right of x 0, so it covers
                     // the screen edge.
                     int edgeX = leftX - edgeWidth;
                     if (edgeX > 0) {
                        edgeX = 0;
                     }

                     if (this.markerA > 0 && this.turnDirection < 0 && row < trackLine[this.markerA] && row > trackLine[this.markerB]) {
                        g.drawImage(this.highlightImages[0], edgeX, y, 0);
                     } else {
                        g.drawImage(this.sceneImages[2], edgeX, y, 0);
                     }
                  }
               } else {
                  if (leftX >= 0) {
                     int edgeX = leftX - edgeWidth;
                     if (edgeX > 0) {
                        edgeX = 0;
                     }

                     if (this.markerA > 0 && this.turnDirection < 0 && row < trackLine[this.markerA] && row > trackLine[this.markerB]) {
                        g.drawImage(this.highlightImages[2], edgeX, y, 0);
                     } else {
                        g.drawImage(this.sceneImages[3], edgeX, y, 0);
                     }
                  }

                  if (rightX < width) {
                     if (rightX < -32) {
                        rightX = -32;
                     }

                     if (this.markerA > 0 && this.turnDirection > 0 && row < trackLine[this.markerA] && row > trackLine[this.markerB]) {
                        g.drawImage(this.highlightImages[3], rightX, y, 0);
                     } else {
                        g.drawImage(this.sceneImages[1 + variant], rightX, y, 0);
                     }
                  }
               }

               // currentOffset moves one pixel per scanline toward this row's offset, so a
               // stretched row is drawn without gaps.
               if (this.currentOffset - columnOffsets[row] == 0) {
                  done = 1;
               } else {
                  if (this.currentOffset < columnOffsets[row]) {
                     this.currentOffset++;
                  } else if (this.currentOffset > columnOffsets[row]) {
                     this.currentOffset--;
                  }

                  leftAccum += leftStep;
                  rightAccum += rightStep;
               }
            }
         }

         // A one-shot request: the rectangle is filled once, and hudRect[0] is then set to -1.
         if (canvas.hudRect[0] != -1) {
            g.setColor(14737632);
            g.fillRect(canvas.hudRect[0], canvas.hudRect[1], canvas.hudRect[2], canvas.hudRect[3]);
            canvas.hudRect[0] = -1;
         }

         // The next row measures its gap from this row's offset.
         this.currentOffset = columnOffsets[row];
      }

      int drift = 0;

      // Each row is pushed further by racerX / 100 per row; with racerX 50, row 10 shifts by -5
      // plus its bend, and the next render uses these values.
      for (int i = 0; i < rowShifts.length; i++) {
         rowShifts[i] = baseOffsets[i] + drift / 100;
         drift -= canvas.racerX[0];
      }

      int step = canvas.racerSpeed[0] >> 4;
      if (canvas.racerSpeed[0] > 0 && step == 0) {
         step = 1;
      }

      // During a curve markerA moves deeper until pinned at 470, which is row 110; once curvature
      // is 0, markerB follows, and past 460 both reset to 0, ending the highlight.
      if (this.curvature != 0) {
         if (this.markerA < 460) {
            this.markerA += step;
         } else {
            this.markerA = 470;
         }
      } else if (this.markerB < 460) {
         this.markerB += step;
      } else {
         this.markerA = 0;
         this.markerB = 0;
      }

      // While a curve is active and not fully in, curveOffset follows trackLine at the distance
      // covered, becoming 110 past index 440; with no active curve, curvature decays toward 0 by
      // speed >> 4 per frame and stops at 0.
      if (this.curveActive != 1 || this.curveOffset >= 90) {
         if (this.curveActive == 0) {
            if (this.curvature > 0) {
               this.curvature -= canvas.racerSpeed[0] >> 4;
               if (this.curvature < 0) {
                  this.curvature = 0;
                  return;
               }
            } else if (this.curvature < 0) {
               this.curvature += canvas.racerSpeed[0] >> 4;
               if (this.curvature > 0) {
                  this.curvature = 0;
                  return;
               }
            }
         }
      } else {
         this.curveOffset = trackLine[this.distance >> 4];
         if (this.distance >> 4 >= 440) {
            this.curveOffset = 110;
            return;
         }
      }
   }

   /**
    * Mirrors the quarter wave: sin(90 + i) is sineValues[90 - i], the second half is negated, and
    * indices 360 to 449 repeat the first quadrant so they read without wrapping.
    */
   public final void buildSineTable() {
      for (int i = 0; i < 90; i++) {
         sineTable[i] = sineValues[i];
         sineTable[i + 90] = sineValues[90 - i];
         sineTable[i + 180] = (short)(-sineValues[i]);
         sineTable[i + 270] = (short)(-sineValues[90 - i]);
         sineTable[i + 360] = sineValues[i];
      }
   }
}
