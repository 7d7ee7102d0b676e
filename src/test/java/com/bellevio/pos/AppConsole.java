/*
 * Runs MainActivity under Robolectric and lets a console script take the part of Dart and of the
 * hosts. Each input line does one of these: calls a channel handler as Dart would, answers a
 * pending scanner intent, sets or prints the PaymentTerminal and WebService state, drives the open
 * AlertDialog, or lets the main looper run. run wires the Bluetooth-bonded terminal and the web
 * service into static fields and starts the activity. A daemon thread then copies input lines into
 * a queue, which the test thread drains while idling the main looper. Calls the app makes to Dart
 * print as "dart <- ..." and handler replies as "reply ...". terminal, webService and awaited are
 * static and reset by each run, so runs must not overlap.
 */
package com.bellevio.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

import io.flutter.embedding.engine.dart.DartExecutor;
import app.payment.NepMessage;
import io.flutter.plugin.common.MethodChannel;
import terminal.PaymentTerminal;
import webservice.WebService;

/**
 * The start: MainActivity under Robolectric, with a person (or a file piped in) playing the Dart
 * side and the hosts one line at a time. `help` lists the lines.
 */
@RunWith(RobolectricTestRunner.class)
public class AppConsole {

    /**
     * Printed by the help line; each entry matches a case in play.
     */
    private static final String HELP = String.join("\n",
            "<channel> <method> [json arguments]  call a channel's handler as Dart does, e.g.",
            "    com.bellevio.pos getPosModel",
            "    sylavex login {\"merchantId\":\"M1\",\"terminalType\":1,\"isTest\":true}",
            "scanner [value]     the scanner app answers the pending scan (no value: no intent)",
            "terminal            what the terminal stand-in has received",
            "terminal card <ms> | serial <sn> | busy <true|false> | prompt <ms> | relay <path> | file <path or url>",
            "                    sets the stand-in: time to present a card, serial number, busy, time to answer a prompt,",
            "                    the web-service path its login relays go to, the file it downloads at login",
            "webservice          what the web-service stand-in has received",
            "dialog              show the open dialog",
            "pick <n>            pick item n (0-based) of the open dialog",
            "type <text>         type into the open dialog's field",
            "press <label>       press the open dialog's button",
            "wait <ms>           let the app run for a while",
            "await <method>      let the app run until its next call of that Dart method not yet awaited (30 s at most)",
            "await dialog        let the app run until a dialog is open (30 s at most)",
            "help                this list; end of input ends the run");

    /**
     * Runs this class's start test through JUnit so the console can be launched as a program,
     * exiting with 0 only if the run did not fail.
     */
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(AppConsole.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // Reads standard input as UTF-8, so typed or piped accented text reaches handlers intact.
        run(new BufferedReader(new InputStreamReader(System.in, "UTF-8")), System.out);
    }

    /** The payment terminal stand-in, a bonded Bluetooth reader of this start. */
    public static PaymentTerminal terminal;

    /** The web-service stand-in, on 127.0.0.1 at the port of the setting webservice.port (8890). */
    public static WebService webService;

    /**
     * For each method, how many times a script has awaited it in this run. The count is compared
     * against the total number of Dart invocations of that method, so each await waits for one
     * more call than the previous await of the same method. Example: a second "await uiRequest"
     * returns only once uiRequest has been invoked twice. A call made before its await still
     * counts.
     */
    private static final Map<String, Integer> awaited = new HashMap<>();

    /**
     * Bonds a reader named NEP-STANDIN and serves its RFCOMM socket's pipes with the terminal
     * stand-in (Robolectric gives one socket per device).
     */
    public static PaymentTerminal connectTerminal() throws Exception {
        // The adapter must be enabled and hold the bonded reader before MainActivity starts
        // looking for it.
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        BluetoothDevice reader = ShadowBluetoothDevice.newInstance("00:11:22:33:AA:BB");
        shadowOf(reader).setName("NEP-STANDIN");
        // The bonded set holds this reader alone.
        adapter.setBondedDevices(new HashSet<>(Collections.singletonList(reader)));
        BluetoothSocket socket = reader.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        PaymentTerminal terminal = new PaymentTerminal();
        // The terminal reads what the app writes into the socket's output sink and answers through
        // the socket's input feeder.
        terminal.serve(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        return terminal;
    }

    /** Starts MainActivity and plays each line of {@code in}, printing to {@code out}. */
    public static void run(BufferedReader in, PrintStream out) throws Exception {
        // The terminal and web service are created before the activity is built, and their URLs
        // are set, so both exist when the app starts.
        terminal = connectTerminal();
        // The port comes from the system property webservice.port, defaulting to 8890.
        webService = new WebService(Integer.getInteger("webservice.port", 8890));
        terminal.webServiceUrl = webService.url("/relay");
        terminal.fileUrl = webService.url("/files/param.bin");
        // Clears the counts left by an earlier run, otherwise awaits would wait for calls this run
        // never makes.
        awaited.clear();
        // setup() takes the activity through create, start and resume before any line is played.
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartExecutor dart = ((MainActivity) activity).getFlutterEngine().getDartExecutor();
        // Prints every call the app makes to Dart; the awaits and the tests match on these lines.
        dart.setInvocationListener(call -> out.println("dart <- " + call));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // A distinct String instance, so the identity check in the loop below matches only this
        // marker and never a typed line reading "end".
        String end = new String("end");
        // Reading blocks, so it runs on its own thread while the test thread keeps the looper
        // going. End of input or any read failure both add the marker, ending the run.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception e) {
                // end of input
            }
            lines.add(end);
        });
        // A daemon thread so a read still blocked on standard input does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        out.println("MainActivity started; type help");
        // poll returns null after 20 ms without input; the loop then simply polls again, idling
        // the looper each time.
        for (String line; (line = poll(lines)) != end; ) {
            if (line != null && !line.trim().isEmpty()) {
                out.println("> " + line);
                try {
                    // A line that throws is reported as failed and the run continues with the next
                    // line.
                    play(activity, dart, line.trim(), out);
                } catch (Exception e) {
                    out.println("failed: " + e);
                }
            }
        }
        // Lets the app finish work started by the last lines, such as a logoff, before the web
        // service stops.
        idleFor(200);
        webService.stop();
    }

    private static String poll(LinkedBlockingQueue<String> lines) throws InterruptedException {
        // Runs the main looper's pending tasks before each wait, so the app progresses while no
        // input arrives.
        shadowOf(Looper.getMainLooper()).idle();
        return lines.poll(20, TimeUnit.MILLISECONDS);
    }

    /**
     * Idles the main looper every 10 ms until the deadline, then once more so tasks posted during
     * the last sleep also run. With 0 ms the loop is skipped and only the final idle happens.
     */
    private static void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void play(Activity activity, DartExecutor dart, String line, PrintStream out) throws Exception {
        // Limited to three words so JSON arguments containing spaces stay whole in words[2].
        String[] words = line.split("\\s+", 3);
        // Everything after the first space. For "terminal card 0", words[0] is terminal and rest
        // is "card 0".
        String rest = line.contains(" ") ? line.substring(line.indexOf(' ') + 1).trim() : "";
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog that has been dismissed counts as none. pick, type and press on no dialog then
        // throw, and run prints that as failed.
        if (dialog != null && !dialog.isShowing()) {
            dialog = null;
        }
        switch (words[0]) {
            case "help":
                out.println(HELP);
                return;
            case "wait":
                idleFor(Long.parseLong(rest));
                return;
            case "await":
                if (rest.equals("dialog")) {
                    // Returns silently after 30 s if no dialog opens; the script carries on.
                    long until = System.currentTimeMillis() + 30000;
                    while (!showing() && System.currentTimeMillis() < until) {
                        idleFor(10);
                    }
                    return;
                }
                // Increments this method's count and keeps the new value; the loop below waits
                // until the invocations reach it or 30 s pass.
                int seen = awaited.merge(rest, 1, Integer::sum);
                long end = System.currentTimeMillis() + 30000;
                while (dart.getInvocations().stream().filter(call -> call.method.equals(rest)).count() < seen
                        && System.currentTimeMillis() < end) {
                    idleFor(10);
                }
                return;
            case "scanner":
                answerScan(activity, rest, out);
                return;
            case "terminal":
                // A bare "terminal" splits to a single empty word and falls to the default, which
                // prints the terminal's state and received messages.
                String[] setting = rest.split("\\s+");
                switch (setting[0]) {
                    case "card":
                        terminal.presentCardMillis = Long.parseLong(setting[1]);
                        break;
                    case "serial":
                        terminal.serialNumber = setting[1];
                        break;
                    case "busy":
                        terminal.busy = Boolean.parseBoolean(setting[1]);
                        break;
                    case "prompt":
                        terminal.promptMillis = Long.parseLong(setting[1]);
                        break;
                    case "relay":
                        terminal.webServiceUrl = webService.url(setting[1]);
                        break;
                    case "file":
                        // A path starting with / is served by the web service; anything else is
                        // used as a full URL.
                        terminal.fileUrl = setting[1].startsWith("/") ? webService.url(setting[1]) : setting[1];
                        break;
                    default:
                        out.println("terminal file " + terminal.fileCheck + ", screen " + terminal.screen);
                        for (NepMessage message : terminal.received) {
                            out.println("terminal received " + message.getField("MESSAGE_NAME") + " " + message.getField("MESSAGE_TYPE"));
                        }
                }
                return;
            case "webservice":
                for (String request : webService.received) {
                    out.println("webservice received " + request);
                }
                return;
            case "dialog":
                describe(dialog, out);
                return;
            case "pick":
                // Idling after the click runs the dialog's listener before the next line is read.
                shadowOf(dialog).clickOnItem(Integer.parseInt(rest));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            case "type":
                // Types into the first EditText found depth-first in the dialog's view tree.
                findField(dialog.getWindow().getDecorView()).setText(rest);
                return;
            case "press":
                // Buttons are checked positive, negative, then neutral. The first visible one
                // whose text equals the label is clicked.
                for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
                    Button button = dialog.getButton(which);
                    if (button != null && button.getVisibility() == View.VISIBLE && rest.contentEquals(button.getText())) {
                        button.performClick();
                        shadowOf(Looper.getMainLooper()).idle();
                        return;
                    }
                }
                out.println("no button " + rest);
                return;
            default:
                // The JSON object in the third word becomes maps and lists; with no third word the
                // handler gets null arguments, and a missing method name becomes an empty string.
                Object arguments = words.length > 2 ? fromJson(new JSONObject(words[2])) : null;
                // Each reply kind prints its own line, which AppConsoleTest matches on.
                dart.callFromDart(words[0], words.length > 1 ? words[1] : "", arguments, new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        out.println("reply success " + result);
                    }

                    @Override
                    public void error(String code, String message, Object details) {
                        out.println("reply error code=\"" + code + "\" message=\"" + message + "\" details=\"" + details + "\"");
                    }

                    @Override
                    public void notImplemented() {
                        out.println("reply not implemented");
                    }
                });
        }
    }

    private static void answerScan(Activity activity, String value, PrintStream out) {
        // Takes the next activity started for a result, so each scanner line answers exactly one
        // pending scan.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        if (request == null) {
            out.println("no scan pending");
            return;
        }
        out.println("scanner answers " + request.intent.getAction() + " " + request.intent.getPackage() + " request " + request.requestCode);
        Intent data = null;
        // With no value the result carries no intent. Otherwise it carries a one-element list
        // under data, whose single map holds the value under VALUE.
        if (!value.isEmpty()) {
            HashMap<String, Object> item = new HashMap<>();
            item.put("VALUE", value);
            ArrayList<HashMap<String, Object>> list = new ArrayList<>();
            list.add(item);
            data = new Intent().putExtra("data", list);
        }
        // The result code is RESULT_OK whether or not data is given.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    private static boolean showing() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing();
    }

    private static void describe(AlertDialog dialog, PrintStream out) {
        if (dialog == null) {
            out.println("no dialog open");
            return;
        }
        ShadowAlertDialog shadow = shadowOf(dialog);
        out.println("dialog title=" + shadow.getTitle() + " message=" + shadow.getMessage());
        // Items are read only when the dialog has a list view; other dialogs print none.
        CharSequence[] items = dialog.getListView() == null ? null : shadow.getItems();
        for (int i = 0; items != null && i < items.length; i++) {
            out.println("  item " + i + ": " + items[i]);
        }
        if (findField(dialog.getWindow().getDecorView()) != null) {
            out.println("  field (type <text>)");
        }
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == View.VISIBLE) {
                out.println("  button: " + button.getText());
            }
        }
    }

    /**
     * Depth-first search returning the first EditText, or null if the tree has none.
     */
    private static EditText findField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = findField(((ViewGroup) view).getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    /** JSON as the Dart codec hands it over: maps, lists, Integer or Long, Double, String, Boolean. */
    private static Object fromJson(Object value) throws Exception {
        // Nested objects and arrays are converted recursively; other values keep the type org.json
        // parsed them as.
        if (value instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) value).get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                list.add(fromJson(((JSONArray) value).get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes null, as Dart would send it.
        return value == JSONObject.NULL ? null : value;
    }
}
