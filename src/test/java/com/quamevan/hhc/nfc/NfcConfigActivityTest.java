/*
 * Drives NfcConfigActivity end to end against TagStandIn, an in-memory 512-byte tag whose Tag
 * object routes NfcV transceive calls through a dynamic INfcTag proxy into answer(). productTag()
 * fills the image with an AREA1 record and an AREA2 built by Area2Builder at byte 64. open() and
 * tap() deliver TECH_DISCOVERED intents, and awaitToast() spins the main looper until the io
 * thread's read or write has toasted its result. rows() and texts() flatten the list into "label |
 * value" strings for comparison, while edit() and enterNumber() change a row through its dialog.
 */
package com.quamevan.hhc.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.NfcV;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quamevan.hhc.R;
import com.quamevan.hhc.nfc.model.Area2Builder;
import com.quamevan.hhc.nfc.model.Tlv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The NFC configuration screen against a tag stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NfcConfigActivityTest {

    /** ST chip UID as Android hands it (least significant byte first: ... 02 E0). */
    private static final byte[] ST_UID = {0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x02, (byte) 0xE0};

    /**
     * Test stand-in for the product's tag (a device, not rebuilt): a 512-byte ISO 15693 image of 128
     * blocks behind the NfcV commands the app sends (read block 0x20, write block 0x21, Present
     * Password 0xB3). Blocks 16 and up answer only once the all-zero password of id 2 was presented.
     */
    static final class TagStandIn {
        /**
         * Tests corrupt or inspect these bytes directly; block n covers bytes n*4 to n*4+3, so the
         * 128 blocks span all 512.
         */
        final byte[] image = new byte[512];
        final byte[] uid;
        /**
         * Set or cleared by each Present Password request and kept for later commands until the
         * next one.
         */
        boolean unlocked;

        TagStandIn(byte[] uid) {
            this.uid = uid;
        }

        Tag tag() {
            Bundle extras = new Bundle();
            extras.putByte(NfcV.EXTRA_RESP_FLAGS, (byte) 0);
            extras.putByte(NfcV.EXTRA_DSFID, (byte) 0);
            // Every INfcTag method the Tag calls lands in call(), so no system NFC service is
            // involved.
            INfcTag service = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(),
                    new Class<?>[]{INfcTag.class}, (proxy, m, args) -> call(m, args));
            Tag tag = new Tag(uid, new int[]{TagTechnology.NFC_V}, new Bundle[]{extras}, 1, 0L, service);
            // Robolectric's BasicTagTechnology shadow makes connect() and close() no-ops; transceive
            // still checks the tag's connected technology and goes through the tag service.
            tag.setConnectedTechnology(TagTechnology.NFC_V);
            return tag;
        }

        private Object call(Method m, Object[] args) {
            switch (m.getName()) {
                // The request bytes arrive as the second argument; wrapping the reply as a
                // successful result lets NfcV hand the answer bytes back to the app.
                case "transceive": return new TransceiveResult(TransceiveResult.RESULT_SUCCESS, answer((byte[]) args[1]));
                case "isTagUpToDate": case "isPresent": return true;
                // Any other service method gets a neutral value for its return type: 0, false or
                // null.
                default: return m.getReturnType() == int.class ? 0 : m.getReturnType() == boolean.class ? false : null;
            }
        }

        private byte[] answer(byte[] req) {
            // Byte 1 of each request is the command code; byte 0 is not looked at.
            int cmd = req[1] & 0xFF;
            if (cmd == 0xB3) {
                // Only a 12-byte request with bytes 2 and 3 equal to 2 and eight zero bytes after
                // them unlocks; any other password request clears the flag, so a wrong try locks
                // the tag again.
                unlocked = req.length == 12 && req[2] == 0x02 && req[3] == 2
                        && Arrays.equals(Arrays.copyOfRange(req, 4, 12), new byte[8]);
                return unlocked ? new byte[]{0} : new byte[]{1, 0x0F};
            }
            // Byte 2 is taken as the block number. AREA2 begins at byte 64, block 16, so without
            // the password only AREA1's blocks 0 to 15 answer; blocks 128 and up lie past the
            // image.
            int block = req[2] & 0xFF;
            if (block >= 128 || (block >= 16 && !unlocked)) return new byte[]{1, 0x10};
            if (cmd == 0x20) {
                // The reply is a 0 byte followed by the block's four bytes: block 16 returns
                // image[64..67].
                byte[] resp = new byte[5];
                System.arraycopy(image, block * 4, resp, 1, 4);
                return resp;
            }
            // A write must carry exactly four data bytes after the block number, in bytes 3 to 6.
            if (cmd == 0x21 && req.length == 7) {
                System.arraycopy(req, 3, image, block * 4, 4);
                return new byte[]{0};
            }
            // Anything else, a write of the wrong length included, gets a two-byte reply starting
            // with 1.
            return new byte[]{1, 0x01};
        }
    }

    /** The product's image: AREA1 NDEF record with 77 01 F8, serial and date; AREA2 with its CFG header. */
    private static TagStandIn productTag() {
        TagStandIn t = new TagStandIn(ST_UID);
        // The three leading bytes are followed by a 0x70 item holding the 8-byte serial and a 0x71
        // item holding three date bytes, which the screen shows as 2024-12-31.
        byte[] payload = concat(new byte[]{0x77, 1, (byte) 0xF8},
                new byte[]{0x70, 8}, "SN000123".getBytes(StandardCharsets.US_ASCII),
                new byte[]{0x71, 3, 24, 12, 31});
        byte[] type = "application/octet-stream".getBytes(StandardCharsets.US_ASCII);
        // Type and payload lengths are cast to one byte each, so both must stay under 256.
        byte[] record = concat(new byte[]{(byte) 0xD2, (byte) type.length, (byte) payload.length}, type, payload);
        // With the six leading bytes, the 45-byte record and the closing 0xFE, AREA1 takes 52
        // bytes, inside the 64 before AREA2.
        byte[] area1 = concat(new byte[]{(byte) 0xE1, 0x40, 0x40, 0x00, 0x03, (byte) record.length}, record, new byte[]{(byte) 0xFE});
        System.arraycopy(area1, 0, t.image, 0, area1.length);
        List<Tlv> tlvs = new ArrayList<>();
        tlvs.add(new Tlv(1, "TT-101\0\0".getBytes(StandardCharsets.US_ASCII)));
        tlvs.add(new Tlv(2, new byte[]{32}));
        tlvs.add(new Tlv(3, new byte[]{0, 0, 0, 0x40}));        // 2.0f
        // Two bytes, low byte first: 60, shown as "60 s".
        tlvs.add(new Tlv(4, new byte[]{60, 0}));
        tlvs.add(new Tlv(5, new byte[]{(byte) 0xFB, (byte) 0xFF})); // -5
        // Exactly 448 bytes are copied, filling the image from byte 64 to its end.
        System.arraycopy(Area2Builder.build(tlvs), 0, t.image, 64, 448);
        return t;
    }

    private static byte[] concat(byte[]... parts) {
        // Sums the lengths first so the output is allocated once, then copies the parts in order.
        int n = 0;
        for (byte[] p : parts) n += p.length;
        byte[] out = new byte[n];
        int off = 0;
        for (byte[] p : parts) {
            System.arraycopy(p, 0, out, off, p.length);
            off += p.length;
        }
        return out;
    }

    private static Intent discovered(TagStandIn t) {
        // Each call makes a fresh Tag over the same image, so a later tap sees earlier writes.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, t.tag());
    }

    /** Opens the screen by the tag's TECH_DISCOVERED intent and waits until the read has shown. */
    private static ActivityController<NfcConfigActivity> open(TagStandIn t) {
        // Cleared first so a toast left from an earlier step cannot end the wait early.
        ShadowToast.reset();
        ActivityController<NfcConfigActivity> c =
                Robolectric.buildActivity(NfcConfigActivity.class, discovered(t)).setup();
        awaitToast();
        return c;
    }

    /** A later tap of the same tag (past the 3 s cooldown), as Android hands it to the activity in front. */
    private static void tap(ActivityController<NfcConfigActivity> c, TagStandIn t) {
        // Robolectric's clock moves only when told to; four seconds clears the cooldown before the
        // tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        ShadowToast.reset();
        // newIntent hands the intent to the running activity, like a tap while the screen is
        // already open.
        c.newIntent(discovered(t));
        awaitToast();
    }

    /** Runs the main looper until the io thread's result has been posted back and toasted. */
    private static void awaitToast() {
        // The no-NFC toast does not count; only the read or write result ends the wait.
        BooleanSupplier done = () -> ShadowToast.getLatestToast() != null && !toast().equals("This phone has no NFC");
        // At most 1500 rounds of 10 ms, about 15 s, before the assertion reports no result.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling runs whatever the io thread has posted to the main thread, the result toast
            // included.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("no result", done.getAsBoolean());
    }

    private static String toast() {
        // The text comes from the toast's own view, through R.id.toast_text.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }

    private static ListView list(NfcConfigActivity a) {
        return a.findViewById(R.id.nfc_list);
    }

    /** The rows as shown, one line each: texts of the row's views joined by " | ". */
    private static List<String> rows(NfcConfigActivity a) {
        ListView lv = list(a);
        ListAdapter ad = lv.getAdapter();
        List<String> out = new ArrayList<>();
        // getView with no recycled view builds every row, so rows scrolled off screen are
        // included.
        for (int i = 0; i < ad.getCount(); i++) out.add(texts(ad.getView(i, null, lv)));
        return out;
    }

    private static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        List<String> parts = new ArrayList<>();
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                String s = texts(g.getChildAt(i));
                // Empty texts are dropped, so a row with a blank view still reads as label |
                // value.
                if (!s.isEmpty()) parts.add(s);
            }
        }
        return String.join(" | ", parts);
    }

    /** Taps the AREA2 row with the given label and returns the edit dialog it opens. */
    private static AlertDialog edit(NfcConfigActivity a, String label) {
        List<String> rows = rows(a);
        for (int i = 0; i < rows.size(); i++) {
            // Matching the label plus the separator keeps headers and longer labels that merely
            // start alike from matching.
            if (rows.get(i).startsWith(label + " | ")) {
                // Clicks by position, with the id equal to it; idling lets the handler open its
                // dialog before the latest dialog is taken.
                list(a).performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return (AlertDialog) ShadowDialog.getLatestDialog();
            }
        }
        throw new AssertionError("no row " + label + " in " + rows);
    }

    private static void enterNumber(NfcConfigActivity a, String label, String text) {
        Dialog d = edit(a, label);
        // The first EditText found depth-first in the dialog's view tree is the one filled in.
        EditText et = findEditText(d.getWindow().getDecorView());
        et.setText(text);
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the dialog's result update the row or toast before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText findEditText(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText et = findEditText(((ViewGroup) v).getChildAt(i));
                if (et != null) return et;
            }
        }
        return null;
    }

    @Test
    public void validImageShowsArea1AndArea2RowsWithValues() {
        NfcConfigActivity a = open(productTag()).get();
        // The joined text serves as the failure message and for checking header order.
        String screen = String.join("\n", rows(a));
        assertEquals("Read OK", toast());
        for (String row : new String[]{"Manufacturer ID | F8", "Serial number | SN000123", "Production date | 2024-12-31",
                "Tag | TT-101  ✎", "PV unit | °C  ✎", "Damping | 2.0 s  ✎", "Update period | 60 s  ✎", "Zero trim | -5  ✎"}) {
            assertTrue(row + " in\n" + screen, rows(a).contains(row));
        }
        // Each section header must come before a row of its own section.
        assertTrue(screen, screen.indexOf("Device information") < screen.indexOf("Serial number")
                && screen.indexOf("Configuration") < screen.indexOf("Zero trim"));
    }

    @Test
    public void foreignTagShowsNotOurDevice() {
        // Laid out like ST_UID, but the byte before 0xE0 is 0x04, not 0x02, which the expected row
        // reports as mfr code 0x4.
        TagStandIn foreign = new TagStandIn(new byte[]{1, 2, 3, 4, 5, 6, 0x04, (byte) 0xE0});
        NfcConfigActivity a = open(foreign).get();
        assertTrue(rows(a).toString(), rows(a).contains("⚠ Not a supported device: UID not ST25DV (mfr code=0x4)"));
    }

    @Test
    public void badCrcShowsWarningAndStillTheData() {
        TagStandIn t = productTag();
        // Flips the low bit of byte 68, inside AREA2's 8-byte header before the data at 72.
        t.image[64 + 4] ^= 0x01;
        NfcConfigActivity a = open(t).get();
        assertTrue(rows(a).contains("⚠ Checksum error"));
        assertTrue(rows(a).contains("Zero trim | -5  ✎"));
    }

    @Test
    public void numberInRangeWrittenInWriteModeChangesTheTag() {
        TagStandIn t = productTag();
        ActivityController<NfcConfigActivity> c = open(t);
        NfcConfigActivity a = c.get();
        // The edit shows on the row at once; the write happens on the next tap in write mode.
        enterNumber(a, "Zero trim", "-7");
        assertTrue(rows(a).contains("Zero trim | -7  ✎"));

        a.findViewById(R.id.nfc_modeWrite).performClick();
        tap(c, t);
        // After Write OK the image is checked directly: -7 in 16 bits is 0xFFF9, stored low byte
        // first as F9 FF behind id 5 and length 2.
        assertEquals("Write OK", toast());
        // AREA2 data starts at 64 + 8; ZERO_TRIM is the fifth TLV, after 10 + 3 + 6 + 4 bytes.
        assertArrayEquals(new byte[]{5, 2, (byte) 0xF9, (byte) 0xFF}, Arrays.copyOfRange(t.image, 72 + 23, 72 + 27));

        // A read-mode tap afterwards shows that what was written reads back the same.
        a.findViewById(R.id.nfc_modeRead).performClick();
        tap(c, t);
        assertEquals("Read OK", toast());
        assertTrue(rows(a).contains("Zero trim | -7  ✎"));
    }

    @Test
    public void oversizeAreaIsRefusedAndTheNextTapStillHandled() {
        TagStandIn t = productTag();
        // 440 data bytes, the most AREA2 holds; the period is stored in one byte and its DD size is two.
        List<Tlv> full = Arrays.asList(new Tlv(4, new byte[]{60}), new Tlv(0x10, new byte[255]), new Tlv(0x11, new byte[178]));
        // Replaces AREA2 with a full set: 3 + 257 + 180 = 440 data bytes.
        System.arraycopy(Area2Builder.build(full), 0, t.image, 64, 448);
        // Snapshot for proving below that no refused write changed a byte.
        byte[] before = t.image.clone();
        ActivityController<NfcConfigActivity> c = open(t);
        // 61 takes the period to its two-byte size, so the data grows to 441 bytes.
        enterNumber(c.get(), "Update period", "61");

        ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
        c.newIntent(discovered(t));   // read mode with an unwritten edit: the screen asks first
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // After the neutral button the pending write is tried and refused with the size message.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Write failed: AREA2 data too long: 441 > 440", toast());

        // A further tap after the cooldown is still handled and refused the same way.
        tap(c, t);
        assertEquals("Write failed: AREA2 data too long: 441 > 440", toast());
        assertArrayEquals(before, t.image);
    }

    @Test
    public void numberOutOfRangeIsRefused() {
        NfcConfigActivity a = open(productTag()).get();
        // Refused on entry, before any tap: the toast names the range, and the row keeps its read
        // value.
        enterNumber(a, "Update period", "5000");
        assertEquals("Out of range (1 to 3600)", toast());
        assertTrue(rows(a).contains("Update period | 60 s  ✎"));
    }

    @Test
    public void enumIsPicked() {
        NfcConfigActivity a = open(productTag()).get();
        AlertDialog d = edit(a, "PV unit");
        // Picks the second entry of the dialog's list, which turns °C into °F.
        d.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(rows(a).toString(), rows(a).contains("PV unit | °F  ✎"));
    }
}
