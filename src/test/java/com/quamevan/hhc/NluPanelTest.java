package com.quamevan.hhc;

import static android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET;
import static android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED;
import static com.quamevan.hhc.DdMenuActivityTest.await;
import static com.quamevan.hhc.DdMenuActivityTest.labels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quamevan.hhc.nlu.NluController;
import com.quamevan.hhc.nlu.NluHints;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import hhcapi.ApiStandIn;

/**
 * The NLU panel on the device menu over the virtual slave, asking the chat API stand-in (stubs/chat_api.py) at the
 * app's own base URL, https://api.deepseek.com: stubs/hosts points the name at 127.0.0.1, where the stand-in serves
 * HTTPS on port 443 with the stand-ins' certificate, which this test's JVM trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class NluPanelTest {

    private static Process chat;

    @BeforeClass
    public static void chatApi() throws Exception {
        Path certs = ApiStandIn.trustCerts();
        char[] pass = "changeit".toCharArray();
        KeyStore server = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(certs.resolve("server.p12"))) {
            server.load(in, pass);
        }
        Path pem = certs.resolve("server.pem");
        Files.writeString(pem, "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(server.getKey("server", pass).getEncoded())
                + "\n-----END PRIVATE KEY-----\n" + Files.readString(certs.resolve("server.crt")));
        chat = new ProcessBuilder("python3", "stubs/chat_api.py", "443", pem.toString()).redirectErrorStream(true).start();
        InputStream out = chat.getInputStream();
        StringBuilder line = new StringBuilder();
        for (int c; (c = out.read()) >= 0 && c != '\n'; ) line.append((char) c);
        assertTrue(line.toString(), line.toString().startsWith("chat API stand-in on https"));
        Thread drain = new Thread(() -> {
            try {
                out.transferTo(OutputStream.nullOutputStream());
            } catch (IOException gone) {
                // the stand-in has stopped
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    @AfterClass
    public static void stopChatApi() {
        chat.destroy();
    }

    private final DdMenuActivityTest menu = new DdMenuActivityTest();
    private DdMenuActivity activity;

    /** The network is up (the panel asks the chat API only then); the device menu is open over the slave. */
    @Before
    public void deviceMenu() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        menu.startSlave();
        activity = menu.openDevice();
        await(() -> NluController.get().ready());
    }

    @After
    public void leave() throws Exception {
        menu.finish();
    }

    @Test
    public void readCardShowsTheValueReadFromTheSlave() {
        menu.slave.setFloat(1001, 13.25);
        Dialog panel = ask("show Pressure");
        card(panel, "Read · Pressure").performClick();
        // the chat API's own card, not a keyword row of the fallback
        assertEquals(List.of("Read · Pressure"), answer(panel));
        await(() -> message(ShadowDialog.getLatestDialog()).equals("13.25 kPa"));
    }

    @Test
    public void writeCardWritesAfterTheConfirm() {
        card(ask("set Damping to 7.5"), "Write · Damping").performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.nlu_write_confirm, "Damping", "7.5 s"), message(confirm));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> menu.slave.getStore().get(1002).getFloatValue() == 7.5);
    }

    /** 7 is no choice of Output mode: the chat API's card is refused, and keyword search offers the item. */
    @Test
    public void answerWithNoCardFallsBackToKeywordSearch() {
        Dialog panel = ask("set Output mode to 7");
        card(panel, "Edit variable · Output mode");
        assertEquals(List.of(activity.getString(R.string.nlu_keyword_results), "Edit variable · Output mode"), answer(panel));
    }

    @Test
    public void emptyQuestionAsksTheFirstExample() {
        Dialog panel = ask("");
        String example = NluHints.build(activity, NluController.get().pack()).get(0).prefill;
        assertEquals(List.of("You", example), lastQuestion(panel));
        await(() -> !answer(panel).isEmpty());
    }

    @Test
    public void historySurvivesReopeningThePanel() throws Exception {
        card(ask("show Pressure"), "Read · Pressure");
        activity.finish();
        menu.screen.pause().stop().destroy();
        activity = menu.launch(activity.getIntent());
        await(() -> labels(activity).contains("Setup"));
        Dialog panel = open();
        assertEquals("show Pressure", lastQuestion(panel).get(1));
        assertEquals(List.of("Read · Pressure"), answer(panel));
    }

    // ---- the panel ----

    /** Opens the panel from the bottom bar. */
    private Dialog open() {
        activity.findViewById(R.id.edit_nlu_inline).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the panel and sends the question as typed. */
    private Dialog ask(String question) {
        Dialog panel = open();
        ((TextView) panel.findViewById(R.id.edit_nlu_question)).setText(question);
        panel.findViewById(R.id.button_nlu_send).performClick();
        return panel;
    }

    /** The row of the last message: a card's title, or a section's text. */
    private static List<String> answer(Dialog panel) {
        List<String> out = new ArrayList<>();
        for (View row : rows(panel)) {
            TextView title = row.findViewById(R.id.text_nlu_card_title);
            out.add((title == null ? (TextView) row : title).getText().toString());
        }
        return out;
    }

    private static List<View> rows(Dialog panel) {
        ViewGroup messages = panel.findViewById(R.id.container_nlu_messages);
        List<View> out = new ArrayList<>();
        if (messages.getChildCount() == 0) return out;
        ViewGroup cards = messages.getChildAt(messages.getChildCount() - 1).findViewById(R.id.nlu_msg_cards);
        for (int i = 0; i < cards.getChildCount(); i++) out.add(cards.getChildAt(i));
        return out;
    }

    /** Waits for the answer's card with the given title. */
    private static View card(Dialog panel, String title) {
        await(() -> answer(panel).contains(title));
        return rows(panel).get(answer(panel).indexOf(title));
    }

    /** The role and the text of the last question asked. */
    private static List<String> lastQuestion(Dialog panel) {
        ViewGroup messages = panel.findViewById(R.id.container_nlu_messages);
        for (int i = messages.getChildCount() - 1; i >= 0; i--) {
            TextView bubble = messages.getChildAt(i).findViewById(R.id.nlu_msg_bubble);
            if (bubble.getVisibility() == View.VISIBLE) {
                String time = ((TextView) messages.getChildAt(i).findViewById(R.id.nlu_msg_time)).getText().toString();
                return List.of(time.split(" ")[0], bubble.getText().toString());
            }
        }
        return List.of();
    }

    private static String message(Dialog dialog) {
        TextView text = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }
}
