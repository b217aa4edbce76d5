/*
 * Persists game state in three device record stores and holds fixed game tables. saveSettings
 * keeps eight one-byte settings in "lang". syncHiScores keeps two 120-name tables and two 120-int
 * arrays in "hstable". syncPlayerTable keeps the player and career profile in "ptable". Each uses
 * record 1: when the store is empty or forceWrite is 1 it writes the current fields, and otherwise
 * it reads them back into the fields. The two larger records are staged through the shared
 * RaceCanvas.ioBuffer, with ints converted by packInts and unpackInts, and all three methods close
 * their store in a finally block through closeStore.
 */
package com.melnobex.motogp;

import com.sd.utils.Fonts;
import com.sd.utils.ResourceLoader;
import com.sd.utils.TextSplitter;
import com.melnobex.motogp.coral.GameScreen;
import com.melnobex.motogp.utils.RiderStrings;

import javax.microedition.rms.RecordStore;

public final class GameData {

    /**
     * Stored in hstable after hiScoreNamesB, at bytes 1440 to 2879, 12 bytes per entry, so every
     * entry needs at least 12 characters before a write.
     */
    static final String[] hiScoreNamesA = new String[120];
    /**
     * Stored first in the hstable record, at bytes 0 to 1439.
     */
    static final String[] hiScoreNamesB = new String[120];
    // each name is padded to the 12 characters stored per entry
    static final String[] defaultNames = new String[]{
            "KimR        ",
            "Omar        ",
            "Ivy         ",
            "Grete       ",
            "Hugo K      ",
            "Hugo M      ",
            "Nils B      ",
            "Freya       "
    };

    static final int[] pointsTable =
            new int[]{25, 20, 16, 13, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1};
    public static final int[] bonusPoints =
            new int[]{10, 8, 7, 6, 5, 4, 3, 1, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Eight entries, the same count as the rows of bikeStats and the entries of defaultNames.
     */
    public static String[] riderNumbers =
            new String[]{"46", "15", "4", "45", "6", "12", "66", "50"};


    public static final String[] riderNames = RiderStrings.riderNames;


    /**
     * Wrapped once, at class initialization, to width 117 with Fonts.smallFont, so that font is
     * created before GameData finishes loading.
     */
    public static String[] creditsText = TextSplitter.wrapText("MotoGP 3|Version 0.3.7||General Manager EMEA|K Marsh||Head of Development|L Fenwick||Creative Producer|P Hollis||Associate Producer|R Talbot||Assistant Producer|S Ingram||Project Manager|B Carver||Associate Project Manager|H Oakes||Deployment Manager|E Lister||QA Lead|M Pryce||QA Technician|J Wilde|C Royle|T Brannock|Keystone Testing|QA India||Sales Manager|W Ashby||Marketing Manager|N Quill||PR Manager|O Maddox||Product Marketing Manager|V Selby||Support|support@bluefin.example||www.bluefin-mobile.example||||Game and Software|\u00a9 2005 Bluefin Media Corp.|MotoGP(TM) URT 3 and|\u00a9 2005 Dorna Sports, S.L.|MotoGP and related logos,|characters, names, and|distinctive likenesses|thereof are the exclusive|property of Dorna Sports,|S.L. and/or their|respective owners.|Used under license.|All Rights Reserved.||Developed by|Stonebridge Studios Co.||Stonebridge Studios Co. and its|logo are trademarks and/or|registered trademarks of|Stonebridge Studios Co.||Bluefin Media, Bluefin Mobile and|their respective logos are|trademarks and/or registered|trademarks of Bluefin Media Corp.|Zipline is a registered|trademark of Bluefin Mobile Corp.,|and the Zipline logo is a|trademark of Bluefin Mobile Corp.|All Rights Reserved.|All other trademarks,|logos and copyrights are|property of their respective|owners.",
            117, Fonts.smallFont);

    /**
     * Forty entries: the digits 1 to 9 then 0, the letters A to Z, and four empty strings at
     * indexes 36 to 39.
     */
    public static final String[] charSet =
            new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9",
                    "0", "A", "B", "C", "D", "E", "F", "G", "H", "I",
                    "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
                    "T", "U", "V", "W", "X", "Y", "Z", "", "", "", ""};

    public static final String[] specialKeyLabels =
            new String[]{"SPC", "DEL", "ESP.", "EFF.", "SPA",
                    "CANC.", "LEERT.", "ENTF", "ESP.", "CANC."};

    /**
     * Eight rows of four values each.
     */
    public static final int[][] bikeStats =
            new int[][]{{75, 73, 75, 80},
                    {78, 70, 70, 70},
                    {75, 73, 80, 75},
                    {70, 68, 70, 70},
                    {70, 68, 70, 68},
                    {64, 64, 69, 55},
                    {61, 60, 68, 65},
                    {66, 55, 63, 65},
            };

    /**
     * Shared by hasSavedTable, syncHiScores and syncPlayerTable, each of which reopens it;
     * saveSettings uses its own local store instead.
     */
    private static RecordStore recordStore = null;

    /**
     * Writes only when the lang store has no record or forceWrite is 1; otherwise it loads record
     * 1 back into the same fields, so a call with 0 restores saved settings. Byte order is
     * language, sound mode, auto-accelerate, weather, laps, quality, then the two in-progress
     * flags.
     */
    public static final void saveSettings(int forceWrite) {
        byte[] b = new byte[8];
        RecordStore store = null;
        try {
            // Opening with create set to true makes an empty store on first run, which then takes
            // the write branch.
            store = RecordStore.openRecordStore("lang", true);

            // a flag of 1 forces the current values to be written
            if (store.getNumRecords() == 0
                    || forceWrite == 1) {
                b[0] = RaceCanvas.languageIndex;
                b[1] = GameScreen.soundMode;
                b[2] = RaceCanvas.autoAccel;
                b[3] = RaceCanvas.weatherChoice;
                b[4] = RaceCanvas.lapChoice;
                b[5] = RaceCanvas.quality;
                b[6] = RaceCanvas.championshipInProgress;
                b[7] = RaceCanvas.extremeCareerInProgress;

                // The first save adds record 1 and later saves overwrite it, so the store keeps a
                // single record.
                if (store.getNumRecords() == 0)
                    store.addRecord(b, 0, 8);
                else
                    store.setRecord(1, b, 0, 8);
            } else {
                b = store.getRecord(1);
                RaceCanvas.languageIndex = b[0];
                GameScreen.soundMode = b[1];
                RaceCanvas.autoAccel = b[2];
                RaceCanvas.weatherChoice = b[3];
                RaceCanvas.lapChoice = b[4];
                RaceCanvas.quality = b[5];
                RaceCanvas.championshipInProgress = b[6];
                RaceCanvas.extremeCareerInProgress = b[7];
            }
        } catch (Exception e) {
            // Errors are logged and not thrown, so the caller sees no failure.
            ResourceLoader.logError(e);
        } finally {
            // Store is still null here if openRecordStore itself threw.
            closeStore(store);
        }
    }

    /**
     * Returns whether ptable holds any record; opening with create true makes the store if it is
     * absent, and any exception yields false.
     */
    public static final boolean hasSavedTable() {
        try {
            recordStore = RecordStore.openRecordStore("ptable", true);

            if (recordStore.getNumRecords() == 0) {
                recordStore.closeRecordStore();

                return false;
            } else {
                recordStore.closeRecordStore();

                return true;
            }
        } catch (Exception e) {
            ResourceLoader.logError(e);
        }

        return false;
    }

    /**
     * The 3840-byte record is names B at 0-1439, names A at 1440-2879, bestTimes at 2880-3359 and
     * checksumKeys at 3360-3839 (120 x 12 = 1440 bytes per name table, 120 x 4 = 480 per int
     * array). RaceCanvas.ioBuffer must hold 3840 bytes and both int arrays 120 entries.
     */
    public static final void syncHiScores(
            int forceWrite) {
        int i;
        int j = 0;
        int k = 0;
        char[] name = new char[12];
        try {
            recordStore = RecordStore.openRecordStore("hstable", true);
            // a flag of 1 forces the current values to be written
            if (recordStore.getNumRecords() == 0
                    || forceWrite == 1) {
                // On first run both name tables are seeded from the eight defaults in rotation,
                // entry i taking defaultNames[i % 8]; for example, entry 9 gets index 1. bestTimes
                // and checksumKeys are written as they currently stand.
                if (recordStore.getNumRecords() == 0) {
                    for (i = 0; i < 120; i++) {
                        hiScoreNamesB[i] = defaultNames[i % 8];
                        hiScoreNamesA[i] = defaultNames[i % 8];
                    }
                }
                for (i = 0; i < 120; i++) {
                    // Only the first 12 characters are written, each cast to its low byte; a
                    // shorter name throws inside the loop, and the exception is logged with the
                    // record left unwritten.
                    name = hiScoreNamesB[i].toCharArray();

                    for (j = 0; j < 12; j++) {
                        RaceCanvas.ioBuffer[k++] = (byte) name[j];
                    }
                }
                for (i = 0; i < 120; i++) {
                    name = hiScoreNamesA[i].toCharArray();

                    for (j = 0; j < 12; j++) {
                        RaceCanvas.ioBuffer[k++] = (byte) name[j];
                    }
                }

                // k is 2880 here and reaches 3840 after both calls, matching the record length.
                k = packInts(RaceCanvas.ioBuffer, k, 0, bestTimes, 120);
                k = packInts(RaceCanvas.ioBuffer, k, 0, checksumKeys, 120);
                if (recordStore.getNumRecords() == 0)
                    recordStore.addRecord(RaceCanvas.ioBuffer, 0, 3840);
                else
                    recordStore.setRecord(1, RaceCanvas.ioBuffer, 0, 3840);
            } else {
                // Exactly 3840 bytes are copied, so a shorter stored record throws and is logged.
                System.arraycopy(recordStore.getRecord(1), 0,
                        RaceCanvas.ioBuffer, 0, 3840);
                for (i = 0; i < 120; i++) {
                    {
                        for (j = 0; j < 12; j++) {
                            name[j] = (char) RaceCanvas.ioBuffer[k++];
                        }
                    }
                    // The name buffer is reused for every entry, but String.valueOf copies it, so
                    // each entry gets its own string.
                    hiScoreNamesB[i] = String.valueOf(name);
                }
                for (i = 0; i < 120; i++) {
                    {
                        for (j = 0; j < 12; j++) {
                            name[j] = (char) RaceCanvas.ioBuffer[k++];
                        }
                    }
                    hiScoreNamesA[i] = String.valueOf(name);
                }
                k = unpackInts(RaceCanvas.ioBuffer, k, 0, bestTimes, 120);
                k = unpackInts(RaceCanvas.ioBuffer, k, 0, checksumKeys, 120);
            }
        } catch (Exception e) {
            ResourceLoader.logError(e);
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Fields sit at fixed byte positions, and the read branch uses the same positions as the write
     * branch, so a change to one branch must be mirrored in the other. The 500-byte record uses
     * bytes 0 to 109.
     */
    public static final void syncPlayerTable(
            int forceWrite) {
        int i;
        int j = 0;
        int k;
        k = j;
        try {
            recordStore = RecordStore.openRecordStore("ptable", true);
            // a flag of 1 forces the current values to be written
            if (recordStore.getNumRecords() == 0
                    || forceWrite == 1) {
                // Player name fills bytes 0-11 and team name 12-23; j ends at 12, which the later
                // expressions add to their constants.
                for (i = 0; i < 12; i++, j++) {
                    RaceCanvas.ioBuffer[j] = (byte) RaceCanvas.playerName[i];
                    RaceCanvas.ioBuffer[j + 12] = (byte) RaceCanvas.teamName[i];
                }
                // With j at 12, these go to bytes 36 and 37.
                RaceCanvas.ioBuffer[24 + j] = RaceCanvas.riderChoice;
                RaceCanvas.ioBuffer[25 + j] = RaceCanvas.trackChoice;

                // With offset 12 and base 26, the eight points values take bytes 38-69, and the
                // return sets j to 44, not 70, because base is not added to it.
                j = packInts(RaceCanvas.ioBuffer, j, 26, RaceCanvas.points, 8);

                // With j at 44 this is byte 71, so byte 70 keeps whatever ioBuffer held; bytes
                // 71-75 take these five fields.
                RaceCanvas.ioBuffer[j + 27] = (byte) RaceCanvas.seasonRound;
                RaceCanvas.ioBuffer[j + 28] = (byte) RaceCanvas.nationalityChoice;
                RaceCanvas.ioBuffer[j + 29] = (byte) RaceCanvas.playerRank;
                RaceCanvas.ioBuffer[j + 30] = (byte) RaceCanvas.standingPos;
                RaceCanvas.ioBuffer[j + 31] = (byte) RaceCanvas.raceVariant;

                // plannedUpgrades take bytes 76-79, and j ends at 48.
                for (i = 0; i < 4; i++, j++) {
                    RaceCanvas.ioBuffer[j + 32] = (byte) RaceCanvas.plannedUpgrades[i];
                }
                // Bytes 80 to 84; seasonRound is stored a second time at 82.
                RaceCanvas.ioBuffer[j + 32] = (byte) RaceCanvas.upgradePoints;
                RaceCanvas.ioBuffer[j + 33] = (byte) RaceCanvas.upgradePointsLeft;
                RaceCanvas.ioBuffer[j + 34] = (byte) RaceCanvas.seasonRound;
                RaceCanvas.ioBuffer[j + 35] = (byte) RaceCanvas.careerRound;
                RaceCanvas.ioBuffer[j + 36] = (byte) RaceCanvas.bikeChoice;

                // As j runs from 48 to 59, the extreme name takes bytes 85-96 and its team name
                // 97-108; j ends at 60.
                for (i = 0; i < 12; i++, j++) {
                    RaceCanvas.ioBuffer[j + 37] = (byte) RaceCanvas.extremeName[i];
                    RaceCanvas.ioBuffer[j + 37 + 12] = (byte) RaceCanvas.extremeTeamName[i];
                }
                // Byte 109; bytes 110 to 499 of the record carry whatever ioBuffer already held.
                RaceCanvas.ioBuffer[j + 49] = RaceCanvas.extremeFunds; // the Extreme career's funds

                if (recordStore.getNumRecords() == 0)
                    recordStore.addRecord(RaceCanvas.ioBuffer, 0, 500);
                else
                    recordStore.setRecord(1, RaceCanvas.ioBuffer, 0, 500);
            } else {
                // A stored record shorter than 500 bytes throws here and is logged, leaving the
                // fields unchanged.
                System.arraycopy(recordStore.getRecord(1), 0,
                        RaceCanvas.ioBuffer, 0, 500);
                for (i = 0; i < 12; i++, j++) {
                    RaceCanvas.playerName[i] = (char) RaceCanvas.ioBuffer[j];
                    RaceCanvas.teamName[i] = (char) RaceCanvas.ioBuffer[j + 12];
                }
                // k takes j's value of 12 so the reads use the same offsets as the writes.
                k = j;
                RaceCanvas.riderChoice = RaceCanvas.ioBuffer[24 + k];
                RaceCanvas.trackChoice = RaceCanvas.ioBuffer[25 + k];
                // Returns 44, which k then uses exactly as j was used when writing.
                k = unpackInts(RaceCanvas.ioBuffer, j, 26, RaceCanvas.points, 8);

                RaceCanvas.seasonRound = RaceCanvas.ioBuffer[k + 27];
                RaceCanvas.nationalityChoice = RaceCanvas.ioBuffer[k + 28];
                RaceCanvas.playerRank = RaceCanvas.ioBuffer[k + 29];
                RaceCanvas.standingPos = RaceCanvas.ioBuffer[k + 30];
                RaceCanvas.raceVariant = RaceCanvas.ioBuffer[k + 31];

                // Both plannedUpgrades and bikeUpgrades receive the stored bytes 76-79; k ends at
                // 48.
                for (i = 0; i < 4; i++, k++) {
                    RaceCanvas.plannedUpgrades[i] = RaceCanvas.ioBuffer[k + 32];
                    RaceCanvas.bikeUpgrades[i] = RaceCanvas.ioBuffer[k + 32];
                }
                RaceCanvas.upgradePoints = RaceCanvas.ioBuffer[k + 32];
                RaceCanvas.upgradePointsLeft = RaceCanvas.ioBuffer[k + 33];
                // Byte 82 replaces the seasonRound read from byte 71; this method writes the same
                // value to both.
                RaceCanvas.seasonRound = RaceCanvas.ioBuffer[k + 34];
                RaceCanvas.careerRound = RaceCanvas.ioBuffer[k + 35];
                RaceCanvas.bikeChoice = RaceCanvas.ioBuffer[k + 36];
                for (i = 0; i < 12; i++, k++) {
                    RaceCanvas.extremeName[i] = (char) RaceCanvas.ioBuffer[k + 37];
                    RaceCanvas.extremeTeamName[i] = (char) RaceCanvas.ioBuffer[k + 37 + 12];
                }
                RaceCanvas.extremeFunds = RaceCanvas.ioBuffer[k + 49];
                // The stored trackChoice is replaced: raceType 0 takes seasonRound - 1 and other
                // types take careerRound - 1; for example, careerRound 5 gives trackChoice 4.
                if (RaceCanvas.raceType == 0) {
                    RaceCanvas.trackChoice =
                            (byte) (RaceCanvas.seasonRound - 1);
                } else {
                    RaceCanvas.trackChoice =
                            (byte) (RaceCanvas.careerRound - 1);
                }
            }
        } catch (Exception e) {
            ResourceLoader.logError(e);
        } finally {
            closeStore(recordStore);
        }
    }

    // closes the store also when reading or writing it failed
    private static void closeStore(RecordStore store) {
        try {
            // Null when openRecordStore itself threw.
            if (store != null)
                store.closeRecordStore();
        } catch (Exception e) {
            ResourceLoader.logError(e);
        }
    }



    static int rivalLapTimes[];

    /**
     * Must hold at least 120 entries before syncHiScores runs; kept at bytes 2880-3359 of hstable.
     */
    static int bestTimes[];

    /**
     * Must hold at least 120 entries before syncHiScores runs; kept at bytes 3360-3839 of hstable.
     */
    static int checksumKeys[];

    // reads little-endian ints from the byte buffer, returns the advanced offset
    private static int unpackInts(byte[] buffer, int offset, int base, int[] values, int count) {
        int value = 0;
        for (int j = 0; j < count; j++) {
            // Java bytes are signed, so a negative byte gets 0x100 added to bring it to 0-255
            // before shifting; for example, bytes 0x10, 0x27, 0, 0 give 16 + 39 * 256 = 10000. The
            // returned offset leaves out base: offset 12 with base 26 reads bytes 38-69 and
            // returns 44.
            values[j] = buffer[offset + base];
            if (values[j] < 0)
                values[j] = 0x100 + values[j];
            value = buffer[offset + base + 1];
            if (value < 0)
                value = 0x100 + value;
            values[j] += value << 8;
            value = buffer[offset + base + 2];
            if (value < 0)
                value = 0x100 + value;
            values[j] += value << 16;
            value = buffer[offset + base + 3];
            if (value < 0)
                value = 0x100 + value;
            // The top byte shifted by 24 can set the sign bit, so values packed from negative ints
            // come back negative.
            values[j] += value << 24;
            offset += 4;
        }
        return offset;
    }

    // writes ints little-endian into the byte buffer, returns the advanced offset
    private static int packInts(byte[] buffer, int offset, int base, int[] values, int count) {
        for (int j = 0; j < count; j++) {
            // Shifting then masking with 0xff takes one byte at a time, so negative ints are
            // stored as their two's-complement bytes and come back intact through unpackInts.
            buffer[offset + base] = (byte) (values[j] & 0xff);
            buffer[offset + base + 1] = (byte) (values[j] >> 8 & 0xff);
            buffer[offset + base + 2] = (byte) (values[j] >> 16 & 0xff);
            buffer[offset + base + 3] = (byte) (values[j] >> 24 & 0xff);
            offset += 4;
        }

        return offset;
    }


}
