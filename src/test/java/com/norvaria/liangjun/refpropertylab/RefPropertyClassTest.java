/*
 * Runs MainActivity's property page against a real TCP peer on loopback port 7101. The peer is
 * either the RefPropServer stub started as a child process, whose log shows which requests reached
 * it, or a ServerSocket the test opens itself to write crafted replies or drop the link. Tests
 * press the page's buttons, poll the main looper until the output list gets a new adapter, and
 * compare the rows shown with the stub's ideal-gas results.
 */
package com.norvaria.liangjun.refpropertylab;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.norvaria.liangjun.refpropertylab.RefProperty.RefPropertyClass;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Drives the property page through MainActivity against stubs/RefPropServer.java on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class RefPropertyClassTest {

    private Process standIn;
    /**
     * The background reader thread appends to this list while the test thread scans it, so it has
     * to be a concurrent list.
     */
    private final List<String> standInLines = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void end() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (standIn != null) {
            standIn.destroy();
            standIn.waitFor();
        }
    }

    private void startStandIn() throws Exception {
        // Launches the stub as a single-file source program on the same JVM, with the path taken
        // relative to the working directory. Merging stderr puts error lines into the same log.
        standIn = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RefPropServer.java")
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(standIn.getInputStream(), UTF_8));
        // Reading this first line blocks until the stub has bound its port, so the activity never
        // connects before the server is up.
        assertEquals("listening on 127.0.0.1:7101", out.readLine());
        // Keeps draining the output so a full pipe never stalls the stub. Making it a daemon keeps
        // it from holding the test JVM open.
        Thread reader = new Thread(() -> out.lines().forEach(standInLines::add));
        reader.setDaemon(true);
        reader.start();
    }

    private void startActivity() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void startConnected() throws Exception {
        startStandIn();
        startActivity();
        waitFor(() -> "已与服务器建立连接".equals(ShadowToast.getTextOfLatestToast()));
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 25 ms apart, for about 5 seconds in all. It idles the main
        // looper each round so work posted from background threads gets to run. The final assert
        // fails the test on timeout.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private boolean standInSaw(String start) {
        // The stub logs lines starting with "open", "request … reply …" and "close", so a prefix
        // is enough to identify each event.
        return standInLines.stream().anyMatch(line -> line.startsWith(start));
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action, waits for the reply to replace the list and gives its rows as shown. */
    private List<String> rowsAfter(Action action) throws Exception {
        ListView list = activity.findViewById(R.id.lv_RefProperty_Outputs);
        // A reply is detected only by the adapter object changing, so every reply, even one with
        // no usable record, has to install a new adapter.
        ListAdapter before = list.getAdapter();
        action.run();
        waitFor(() -> list.getAdapter() != before);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.tv_Name)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_Value)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tv_Unit)).getText());
        }
        return rows;
    }

    @Test
    public void calculateListsTheStandInsRows() throws Exception {
        startConnected();
        List<String> rows = rowsAfter(() -> click(R.id.bt_RefProperty_Calculate));
        assertTrue(standInSaw("request R22;PT;300;20; reply"));
        // From the stub's R22 constants, D = 300 / (8.314462618 / 86.47 × 293.15) ≈ 10.6430 and H
        // = 0.66 × 20 = 13.2.
        assertEquals(Arrays.asList("T 20.0 ℃", "P 300.0 kPa", "D 10.6430 kg/m³", "H 13.2000 kJ/kg",
                "S -0.0577328 kJ/kg-K"), rows);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void emptyFieldAlertsAndSendsNothing() throws Exception {
        startConnected();
        ((EditText) activity.findViewById(R.id.et_RefProperty_Var2)).setText("");
        click(R.id.bt_RefProperty_Calculate);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("输入参数不能为空", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        // Gives any send time to reach the stub before checking that no request was logged.
        Thread.sleep(200);
        assertFalse(standInSaw("request"));
    }

    @Test
    public void calculateWithoutServerShowsToast() throws Exception {
        startActivity();
        click(R.id.bt_RefProperty_Calculate);
        assertEquals("暂时无法与服务器建立连接，请检查网络状况或稍后再试", ShadowToast.getTextOfLatestToast());
        // With nothing listening on 7101 the connection fails, so calculating shows the toast and
        // opens no progress dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    }

    @Test
    public void closingTheActivityClosesTheConnection() throws Exception {
        startConnected();
        controller.pause().stop().destroy();
        controller = null;
        // The stub logs close only after its read loop sees the socket end, which shows that
        // destroying the activity closed the connection.
        waitFor(() -> standInSaw("close"));
        // Lets the app's threads react to the closed socket, then runs whatever they posted to the
        // main looper.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chosenRefrigerantIsSent() throws Exception {
        startConnected();
        ((Spinner) activity.findViewById(R.id.spinner_RefProperty_RefType)).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = rowsAfter(() -> click(R.id.bt_RefProperty_Calculate));
        assertTrue(standInSaw("request R134A;PT;300;20; reply"));
        // With molar mass 102.03, D = 300 / (8.314462618 / 102.03 × 293.15) ≈ 12.5581.
        assertEquals("D 12.5581 kg/m³", rows.get(2));
    }

    @Test
    public void chosenInputTypeSetsLabelsValuesAndRequest() throws Exception {
        startConnected();
        click(R.id.bt_RefProperty_ChangeInputType);
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Item 1 is the PH pair. Choosing it relabels the second field and sets its default to
        // 268.
        assertEquals(Arrays.asList("压力和温度(PT)", "压力和焓(PH)", "压力和熵(PS)"), Arrays.asList(dialog.getItems()));
        dialog.clickOnItem(1);
        assertEquals(Arrays.asList("压力(kPa)", "300", "焓(kJ/kg)", "268"), Arrays.asList(
                ((TextView) activity.findViewById(R.id.tv_RefProperty_Var1)).getText().toString(),
                ((TextView) activity.findViewById(R.id.et_RefProperty_Var1)).getText().toString(),
                ((TextView) activity.findViewById(R.id.tv_RefProperty_Var2)).getText().toString(),
                ((TextView) activity.findViewById(R.id.et_RefProperty_Var2)).getText().toString()));
        List<String> rows = rowsAfter(() -> click(R.id.bt_RefProperty_Calculate));
        assertTrue(standInSaw("request R22;PH;300;268; reply"));
        // The stub turns h = 268 into T = 273.15 + 268 / 0.66, then computes H back as 268.
        assertEquals("H 268.000 kJ/kg", rows.get(3));
    }

    @Test
    public void replySkipsShortAndIncompleteRecords() throws Exception {
        // Binding 7101 itself lets the test accept the activity's connection and write raw replies
        // to it.
        try (ServerSocket server = new ServerSocket(7101, 1, InetAddress.getLoopbackAddress())) {
            startActivity();
            OutputStream toApp = server.accept().getOutputStream();
            // Fields are trimmed, "x" and the two-field (P,300) are dropped, and any field after
            // the third is ignored.
            assertEquals(Arrays.asList("T 20 ℃", "D 10.6 kg/m³"), rowsAfter(() -> toApp.write(
                    "( T , 20 , ℃ );x;(P,300);(D,10.6,kg/m³,extra);".getBytes(UTF_8))));
            // A reply with no usable record still replaces the list, which is then empty.
            assertEquals(Collections.emptyList(), rowsAfter(() -> toApp.write("(P,300);;x;".getBytes(UTF_8))));
        }
    }

    @Test
    public void droppedConnectionEndsReceivingAndClosesTheDialog() throws Exception {
        try (ServerSocket server = new ServerSocket(7101, 1, InetAddress.getLoopbackAddress())) {
            startActivity();
            Socket toApp = server.accept();
            // refPropPage is private, so reflection is used to reach the page and watch its
            // receive thread.
            Field field = MainActivity.class.getDeclaredField("refPropPage");
            field.setAccessible(true);
            RefPropertyClass page = (RefPropertyClass) field.get(activity);
            waitFor(() -> page.recieveThread != null);
            // Half-closing sends end of stream. The receive thread has to treat this as a drop and
            // exit within 5 seconds.
            toApp.shutdownOutput();
            ((Thread) page.recieveThread).join(5000);
            assertFalse(((Thread) page.recieveThread).isAlive());
            click(R.id.bt_RefProperty_Calculate);
            assertEquals("暂时无法与服务器建立连接，请检查网络状况或稍后再试", ShadowToast.getTextOfLatestToast());
            // Calculate pressed before the receive thread reads the drop: the write fails.
            toApp.setSoLinger(true, 0);
            toApp.close();
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            // Forcing isConnected back on makes calculate attempt the write. The test then waits
            // for the failed write to leave no dialog showing.
            page.isConnected = true;
            click(R.id.bt_RefProperty_Calculate);
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
