/*
 * Tests the simulator end to end by calling its main, finding the shown frame by title and
 * pressing its buttons and fields on the Swing event thread. Before pressing Bắt đầu, a test opens
 * a loopback listener on port 12345 so that the app's connection arrives there, then accepts it
 * and reads lines shaped like TEMP:25 or GAS:300. Component lookups walk the frame's tree
 * depth-first, so indexes follow the order the window adds components. Every wait polls for at
 * most 3 s, and each test ends by disposing the frame and closing whichever sockets it opened.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the real window, started through main, under a display (xvfb-run). */
class ESP32SimulatorAppTest {

    /**
     * findFrame compares this with equals, so any change to the window title makes every test fail
     * in setup.
     */
    private static final String TITLE = "RTOS-Group7 - Giả Lập ESP32";

    private ServerSocket server;
    private Socket client;
    private BufferedReader reader;
    private Frame frame;

    @BeforeEach
    void openWindow() throws Exception {
        // The window may appear after main returns, so the frame is polled for rather than read at
        // once.
        ESP32SimulatorApp.main(new String[0]);
        waitFor(() -> findFrame() != null);
        frame = findFrame();
    }

    @AfterEach
    void close() throws Exception {
        SwingUtilities.invokeAndWait(frame::dispose);
        // Both sockets stay null in tests that never call listen, hence the checks.
        if (client != null) client.close();
        if (server != null) server.close();
    }

    @Test
    void mainOpensWindowSizedFromBackgroundImage() {
        assertTrue(frame.isShowing());
        assertEquals(1000, frame.getWidth());
        assertEquals(600, frame.getHeight());
    }

    @Test
    void autoModeSendsRandomReadingsUntilStopped() throws Exception {
        listen();
        click("Bắt đầu");
        accept();
        int temp = readValue("TEMP");
        int gas = readValue("GAS");
        // The upper bounds differ on purpose: TEMP must be below 60, while GAS may equal 10000.
        assertTrue(temp >= 20 && temp < 60, "TEMP " + temp);
        assertTrue(gas >= 200 && gas <= 10000, "GAS " + gas);
        waitFor(() -> !label(0).equals("N/A") && !label(1).equals("N/A"));

        click("Dừng");
        // After Stop the app should close its end, which makes readLine return null and ends the
        // drain.
        waitForEndOfStream();
        assertTrue(button("Bắt đầu").isEnabled());
        assertFalse(button("Dừng").isEnabled());
        waitFor(() -> label(0).equals("N/A") && label(1).equals("N/A"));
    }

    @Test
    void serverClosingTheConnectionStopsTheSimulation() throws Exception {
        listen();
        click("Bắt đầu");
        accept();
        // Closing from the server side must make the app log a socket error and restore the
        // buttons.
        client.close();
        waitFor(() -> log().contains("Socket error during simulation")
                && button("Bắt đầu").isEnabled() && !button("Dừng").isEnabled());
    }

    @Test
    void manualModeSendsTypedValuesAndReportsBadInput() throws Exception {
        listen();
        click("Thủ công");
        assertFalse(button("Tự động").isSelected());
        click("Bắt đầu");
        accept();
        waitFor(() -> log().contains("Không đủ dữ liệu DHT11") && log().contains("Không đủ dữ liệu MQ2"));

        // 25.7 is expected to reach the server as TEMP:25, because readValue only accepts
        // whole-number lines.
        type(0, "25.7");
        type(1, "300");
        assertEquals(25, readValue("TEMP"));
        assertEquals(300, readValue("GAS"));

        type(0, "abc");
        waitFor(() -> log().contains("Input error"));

        click("Tự động");
        assertFalse(button("Thủ công").isSelected());
        waitFor(() -> !field(0).isEnabled() && !field(1).isEnabled()
                && field(0).getText().isEmpty() && field(1).getText().isEmpty());
    }

    @Test
    void startWithoutServerLogsErrorAndResetsButtons() throws Exception {
        // Nothing listens on the port here, so the connect attempt fails.
        click("Bắt đầu");
        waitFor(() -> log().contains("Error connecting to server"));
        assertTrue(button("Bắt đầu").isEnabled());
        assertFalse(button("Dừng").isEnabled());
    }

    @Test
    void closingAsksForConfirmation() throws Exception {
        listen();
        click("Bắt đầu");
        accept();
        // Waiting for a GAS line proves the simulation is sending before the close is attempted.
        readValue("GAS");

        // Buttons of a YES_NO dialog stand in the order Yes, No.
        answerCloseDialog(1);
        // Answering No must leave the window open.
        assertTrue(frame.isShowing());

        answerCloseDialog(0);
        waitForEndOfStream();
        waitFor(() -> !frame.isDisplayable());
    }

    // --- Helpers ---

    private Frame findFrame() {
        for (Frame f : Frame.getFrames()) {
            if (TITLE.equals(f.getTitle()) && f.isShowing()) return f;
        }
        return null;
    }

    private void listen() throws Exception {
        server = new ServerSocket(12345, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(3000);
    }

    private void accept() throws Exception {
        client = server.accept();
        // The read timeout turns a silent app into a SocketTimeoutException from readLine rather
        // than a stuck test.
        client.setSoTimeout(3000);
        reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
    }

    /** Reads lines until one of the given kind arrives and returns its number. */
    private int readValue(String kind) throws Exception {
        // matches needs the whole line, so TEMP:25 gives 25, while TEMP:25.7 or GAS:300 is skipped
        // when looking for TEMP.
        Pattern pattern = Pattern.compile(kind + ":(-?\\d+)");
        while (true) {
            String line = reader.readLine();
            // A null line means the app closed the connection before sending this kind.
            assertTrue(line != null, "stream ended before " + kind);
            Matcher m = pattern.matcher(line);
            if (m.matches()) return Integer.parseInt(m.group(1));
        }
    }

    private void waitForEndOfStream() throws Exception {
        while (reader.readLine() != null) {
            // Bỏ qua các dòng còn lại
        }
    }

    private void answerCloseDialog(int buttonIndex) throws Exception {
        // invokeLater is used so that, if the close handler opens a modal dialog, the test thread
        // stays free to find and click it.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        waitFor(() -> dialog() != null);
        JDialog dialog = dialog();
        // The index picks among the dialog's buttons in tree order.
        AbstractButton answer = all(dialog.getContentPane(), AbstractButton.class).get(buttonIndex);
        SwingUtilities.invokeAndWait(answer::doClick);
        waitFor(() -> !dialog.isShowing());
        SwingUtilities.invokeAndWait(() -> { }); // Chờ onClosing chạy xong sau khi hộp thoại đóng
    }

    private JDialog dialog() {
        for (Window w : Window.getWindows()) {
            // Only a showing dialog that holds a JOptionPane counts, so other windows are ignored.
            if (w instanceof JDialog && w.isShowing()
                    && !all(((JDialog) w).getContentPane(), JOptionPane.class).isEmpty()) {
                return (JDialog) w;
            }
        }
        return null;
    }

    private void click(String text) throws Exception {
        AbstractButton b = button(text);
        SwingUtilities.invokeAndWait(b::doClick);
        SwingUtilities.invokeAndWait(() -> { }); // Chờ các cập nhật giao diện đã xếp hàng
    }

    private void type(int index, String text) throws Exception {
        SwingUtilities.invokeAndWait(() -> field(index).setText(text));
    }

    private AbstractButton button(String text) {
        for (AbstractButton b : all(frame, AbstractButton.class)) {
            // The first button whose text is exactly equal wins, and a missing one fails the test.
            if (text.equals(b.getText())) return b;
        }
        throw new AssertionError("no button " + text);
    }

    /** 0 = DHT11, 1 = MQ2, in the order the window adds them. */
    private JTextField field(int index) {
        return all(frame, JTextField.class).get(index);
    }

    /** Text of the value label: 0 = DHT11, 1 = MQ2 (the bordered labels of the status box). */
    private String label(int index) {
        List<JLabel> values = new ArrayList<>();
        for (JLabel l : all(frame, JLabel.class)) {
            // Only the value labels carry a LineBorder, which separates them from the frame's
            // other labels.
            if (l.getBorder() instanceof javax.swing.border.LineBorder) values.add(l);
        }
        return values.get(index).getText();
    }

    private String log() {
        // The first text area in tree order is taken as the log.
        return all(frame, JTextArea.class).get(0).getText();
    }

    private static <T> List<T> all(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            // A matching container is added before its own children, which keeps the order
            // pre-order depth-first.
            if (c instanceof Container) found.addAll(all((Container) c, type));
        }
        return found;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // For example, a condition that turns true at 120 ms passes on the third check, after two
        // 50 ms sleeps.
        long end = System.currentTimeMillis() + 3000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not met within 3 s");
            Thread.sleep(50);
        }
    }
}
