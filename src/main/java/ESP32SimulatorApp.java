import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Simulator window that stands in for an ESP32: it sends TEMP and GAS lines to a local TCP server.
 * Auto mode sends random values and manual mode sends typed values. All widgets sit at fixed pixel
 * positions over a background image.
 */
public class ESP32SimulatorApp extends JFrame {

    // --- Biến Socket ---
    private Socket clientSocket;
    private PrintWriter out;
    private BufferedReader in; // Có thể dùng để đọc phản hồi từ server

    // --- Biến Trạng thái ---
    private volatile boolean isRunning = false;
    private volatile Thread simulationThread;
    private final String HOST = "127.0.0.1";
    private final int PORT = 12345;

    // --- Các Widget GUI ---
    private JButton startButton;
    private JButton stopButton;
    private JLabel statusLabel;
    private JCheckBox autoModeCheckbox;
    private JCheckBox manualModeCheckbox;
    private JTextField dht11Entry; // Nhập nhiệt độ thủ công
    private JTextField mq2Entry;   // Nhập khí gas thủ công

    // Các panel/frame cho biểu tượng LED và giá trị cảm biến
    private JPanel manualInputPanel; // Frame chứa ô nhập liệu thủ công
    private JLabel dht11ValueLabel; // Hiển thị giá trị nhiệt độ trên GUI
    private JLabel mq2ValueLabel;   // Hiển thị giá trị khí gas trên GUI
    private LedPanel dht11LedPanel;
    private LedPanel mq2LedPanel;

    // JTextArea để hiển thị nhật ký hoạt động
    private JTextArea logArea;
    private JScrollPane logScrollPane;


    // --- Biến cho Logic Simulation ---
    private boolean autoMode = true; // True for Auto, False for Manual

    private double manualDht11Value = Double.NaN; // Giá trị DHT11 từ nhập thủ công
    private int manualMq2Value = -1;        // Giá trị MQ2 từ nhập thủ công

    // Thời gian gửi lần cuối (mili giây, theo System.currentTimeMillis())
    private long lastDht11SendTime = 0;
    private long lastMq2SendTime = 0;

    // Biến lưu trữ giá trị hiện tại (để gửi qua socket)
    private double currentTemperature = Double.NaN;
    private int currentGas = -1;

    // Để tạo dữ liệu ngẫu nhiên
    private final Random random = new Random();

    public ESP32SimulatorApp() {
        setTitle("RTOS-Group7 - Giả Lập ESP32");
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); // Xử lý đóng cửa sổ
        setResizable(false); // Không cho phép thay đổi kích thước để layout cố định

        // Tải ảnh nền
        ImageIcon icon = new ImageIcon("123.gif");
        JLabel backgroundLabel = new JLabel(icon);
        // With a null layout every child needs setBounds. Without it a child stays at size 0 and
        // is not visible.
        backgroundLabel.setLayout(null); // Quan trọng để đặt vị trí các thành phần tuyệt đối

        // Thiết lập kích thước JFrame dựa trên kích thước của ảnh nền
        setSize(icon.getIconWidth(), icon.getIconHeight());
        setContentPane(backgroundLabel); // Đặt JLabel chứa ảnh làm nội dung chính của JFrame

        createWidgets();
        updateManualInputState(); // Thiết lập trạng thái ban đầu của các ô nhập thủ công
    }

    // Hàm tạo các thành phần GUI
    private void createWidgets() {
        // --- Control Panel ---
        // Điều khiển chính ở góc trên bên trái
        JPanel controlPanel = new JPanel();
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setBackground(new Color(214, 234, 248, 200)); // Màu nền hơi trong suốt (alpha)
        controlPanel.setBorder(BorderFactory.createRaisedBevelBorder());
        controlPanel.setBounds(10, 10, 280, 200); // Điều chỉnh kích thước để chứa vừa nội dung

        // Control Title
        JLabel titleLabel = new JLabel("GIẢ LẬP ESP32");
        titleLabel.setFont(new Font("Inter", Font.BOLD, 14));
        titleLabel.setForeground(new Color(51, 51, 51));
        titleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(titleLabel);

        // Control buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        // Child panels copy the parent color so they do not show as separate blocks.
        buttonPanel.setBackground(controlPanel.getBackground());

        startButton = new JButton("Bắt đầu");
        startButton.setBackground(new Color(76, 175, 80)); // Green
        startButton.setForeground(Color.WHITE);
        startButton.setFont(new Font("Inter", Font.BOLD, 10));
        startButton.addActionListener(e -> startSimulation());
        buttonPanel.add(startButton);

        stopButton = new JButton("Dừng");
        stopButton.setBackground(new Color(244, 67, 54)); // Red
        stopButton.setForeground(Color.WHITE);
        stopButton.setFont(new Font("Inter", Font.BOLD, 10));
        stopButton.setEnabled(false); // Mặc định disabled
        stopButton.addActionListener(e -> stopSimulation());
        buttonPanel.add(stopButton);
        buttonPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(buttonPanel);

        // Status label
        statusLabel = new JLabel("Trạng thái: Chưa chạy");
        statusLabel.setFont(new Font("Inter", Font.PLAIN, 9));
        statusLabel.setForeground(Color.BLUE);
        statusLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        controlPanel.add(statusLabel);

        // Mode selection
        JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 5));
        modePanel.setBackground(controlPanel.getBackground());

        JLabel modeLabel = new JLabel("Chế độ:");
        modeLabel.setFont(new Font("Inter", Font.BOLD, 10));
        modePanel.add(modeLabel);

        autoModeCheckbox = new JCheckBox("Tự động", true); // Mặc định là tự động
        autoModeCheckbox.setBackground(controlPanel.getBackground());
        autoModeCheckbox.addActionListener(e -> toggleMode("auto"));
        modePanel.add(autoModeCheckbox);

        manualModeCheckbox = new JCheckBox("Thủ công", false);
        manualModeCheckbox.setBackground(controlPanel.getBackground());
        manualModeCheckbox.addActionListener(e -> toggleMode("manual"));
        modePanel.add(manualModeCheckbox);
        modePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // BoxLayout stretches children up to their maximum size. Capping it at the preferred size
        // keeps the row compact.
        modePanel.setMaximumSize(modePanel.getPreferredSize()); // Giới hạn kích thước để không chiếm quá nhiều không gian
        controlPanel.add(modePanel);

        // --- Frame cho các ô nhập liệu thủ công (bật/tắt) ---
        manualInputPanel = new JPanel();
        manualInputPanel.setLayout(new BoxLayout(manualInputPanel, BoxLayout.Y_AXIS));
        manualInputPanel.setBackground(controlPanel.getBackground());
        manualInputPanel.setAlignmentX(Component.CENTER_ALIGNMENT);

        JPanel dht11InputRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 2));
        dht11InputRow.setBackground(controlPanel.getBackground());
        dht11InputRow.add(new JLabel("DHT11:"));
        dht11Entry = new JTextField(8);
        dht11InputRow.add(dht11Entry);
        manualInputPanel.add(dht11InputRow);

        JPanel mq2InputRow = new JPanel(new FlowLayout(FlowLayout.CENTER, 5, 2));
        mq2InputRow.setBackground(controlPanel.getBackground());
        mq2InputRow.add(new JLabel("MQ2:"));
        mq2Entry = new JTextField(8);
        mq2InputRow.add(mq2Entry);
        manualInputPanel.add(mq2InputRow);

        manualInputPanel.setMaximumSize(manualInputPanel.getPreferredSize()); // Giới hạn kích thước
        controlPanel.add(manualInputPanel); // Thêm vào control panel
        getContentPane().add(controlPanel); // Đảm bảo nó được thêm vào ContentPane của JFrame

        // --- Connection info (top right) ---
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
        infoPanel.setBackground(new Color(214, 234, 248, 200));
        infoPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Width 190 at x = width - 200 leaves a 10 px right margin. For a 1000 px frame, x = 800
        // and the right edge is at 990.
        infoPanel.setBounds(getWidth() - 200, 10, 190, 120); // Vị trí và kích thước (trừ đi width để sát mép phải)

        JLabel groupLabel = new JLabel("Nhóm 7");
        groupLabel.setFont(new Font("Inter", Font.BOLD, 10));
        groupLabel.setBackground(infoPanel.getBackground());
        groupLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

        infoPanel.add(groupLabel);
        infoPanel.add(new JLabel("Phạm Quốc Bảo"));
        infoPanel.add(new JLabel("Hoàng Minh Khoa"));
        infoPanel.add(new JLabel("Host: " + HOST));
        infoPanel.add(new JLabel("Port: " + PORT));

        // Đặt viền, màu nền và căn lề trái cho các label trong infoPanel
        for (Component comp : infoPanel.getComponents()) {
            if (comp instanceof JLabel) {
                ((JLabel) comp).setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
                ((JLabel) comp).setBackground(infoPanel.getBackground());
                ((JLabel) comp).setAlignmentX(Component.LEFT_ALIGNMENT);
            }
        }
        getContentPane().add(infoPanel);


        // --- Log Panel (ở dưới bên trái) ---
        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBackground(new Color(255, 248, 220, 200)); // Màu nền vàng nhạt, hơi trong suốt
        logPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        // Starting at y = 220 with height getHeight() - 230 leaves a 10 px bottom margin. For a
        // 600 px frame the panel is 370 tall and ends at 590.
        logPanel.setBounds(10, 220, 350, getHeight() - 230); // Điều chỉnh vị trí và kích thước

        JLabel logTitleLabel = new JLabel("Nhật ký:");
        logTitleLabel.setFont(new Font("Inter", Font.BOLD, 10));
        logTitleLabel.setBackground(logPanel.getBackground());
        logPanel.add(logTitleLabel, BorderLayout.NORTH);

        logArea = new JTextArea();
        logArea.setEditable(false);
        logArea.setBackground(Color.WHITE);
        logArea.setForeground(new Color(51, 51, 51));
        logScrollPane = new JScrollPane(logArea);
        logPanel.add(logScrollPane, BorderLayout.CENTER);

        getContentPane().add(logPanel);


        // --- Status Boxes (top right) ---
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.Y_AXIS));
        statusPanel.setBackground(Color.WHITE);
        statusPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        statusPanel.setBounds(getWidth() - 200, 150, 190, 100); // Vị trí và kích thước (trong phạm vi rộng 200)

        JLabel statusTitleLabel = new JLabel("Trạng thái");
        statusTitleLabel.setFont(new Font("Inter", Font.BOLD, 12));
        statusTitleLabel.setBackground(Color.WHITE);
        statusTitleLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        statusPanel.add(statusTitleLabel);

        JPanel dht11StatusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        dht11StatusRow.setBackground(Color.WHITE);
        dht11StatusRow.add(new JLabel("DHT11"));
        dht11ValueLabel = new JLabel("N/A"); // Label để hiển thị giá trị
        dht11ValueLabel.setFont(new Font("Inter", Font.BOLD, 10));
        dht11ValueLabel.setForeground(Color.BLUE);
        dht11ValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Đặt chiều rộng ưu tiên để nó không quá rộng
        dht11ValueLabel.setPreferredSize(new Dimension(80, 20));
        dht11StatusRow.add(dht11ValueLabel);
        statusPanel.add(dht11StatusRow);

        JPanel mq2StatusRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
        mq2StatusRow.setBackground(Color.WHITE);
        mq2StatusRow.add(new JLabel("MQ2"));
        mq2ValueLabel = new JLabel("N/A"); // Label để hiển thị giá trị
        mq2ValueLabel.setFont(new Font("Inter", Font.BOLD, 10));
        mq2ValueLabel.setForeground(Color.BLUE);
        mq2ValueLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        // Đặt chiều rộng ưu tiên để nó không quá rộng
        mq2ValueLabel.setPreferredSize(new Dimension(80, 20));
        mq2StatusRow.add(mq2ValueLabel);
        statusPanel.add(mq2StatusRow);

        getContentPane().add(statusPanel);


        // --- LED Panels ---
        int ledSize = 20; // LED có kích thước 20px

        // DHT11 LED
        dht11LedPanel = new LedPanel(ledSize);
        // Vị trí của LED cần khớp với ảnh nền (tâm LED tại tọa độ cho trước)
        dht11LedPanel.setBounds(770 - ledSize/2, 320 - ledSize/2, ledSize, ledSize);
        getContentPane().add(dht11LedPanel);

        // MQ2 LED
        mq2LedPanel = new LedPanel(ledSize);
        mq2LedPanel.setBounds(770 - ledSize/2, 450 - ledSize/2, ledSize, ledSize);
        getContentPane().add(mq2LedPanel);
    }


    // Inner class để vẽ biểu tượng LED tròn
    class LedPanel extends JPanel {
        /**
         * Round LED drawn over the background image. It is gray when idle and green on the pass
         * that sent.
         */
        private Color ledColor;
        private int size;

        public LedPanel(int size) {
            this.ledColor = Color.GRAY; // Mặc định ban đầu là xám
            this.size = size;
            setPreferredSize(new Dimension(size, size));
            // Non-opaque so the background image shows around the circle.
            setOpaque(false); // Để JLabel của background hiển thị phía sau
        }

        public void setLedColor(Color color) {
            this.ledColor = color;
            repaint(); // Yêu cầu vẽ lại thành phần
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            Graphics2D g2d = (Graphics2D) g;
            g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON); // Khử răng cưa
            g2d.setColor(ledColor);
            // A 2 px inset with diameter size - 4 (16 px for 20) keeps the outline inside the
            // bounds without clipping.
            g2d.fillOval(2, 2, size - 4, size - 4); // Vẽ hình tròn
            g2d.setColor(Color.DARK_GRAY); // Viền
            g2d.drawOval(2, 2, size - 4, size - 4);
        }
    }


    // Phương thức để ghi thông báo vào Textbox (log); màu sắc hiện không được áp dụng
    private void logMessage(String message, Color color) {
        // Deferred to the event thread so the worker thread can log. The color argument is ignored
        // because JTextArea has a single text color.
        SwingUtilities.invokeLater(() -> {
            // JTextArea không hỗ trợ tô màu từng dòng. Chỉ ghi văn bản.
            logArea.append(message + "\n");
            // Moving the caret to the end keeps the newest line scrolled into view.
            logArea.setCaretPosition(logArea.getDocument().getLength()); // Cuộn xuống cuối
        });
    }

    // Xử lý sự kiện chuyển đổi chế độ
    private void toggleMode(String clickedMode) {
        // Keeps exactly one box checked. Unchecking the active box switches to the other mode
        // instead of leaving neither checked.
        if (clickedMode.equals("auto")) {
            if (autoModeCheckbox.isSelected()) {
                manualModeCheckbox.setSelected(false);
                autoMode = true;
            } else {
                manualModeCheckbox.setSelected(true);
                autoMode = false;
            }
        } else if (clickedMode.equals("manual")) {
            if (manualModeCheckbox.isSelected()) {
                autoModeCheckbox.setSelected(false);
                autoMode = false;
            } else {
                autoModeCheckbox.setSelected(true);
                autoMode = true;
            }
        }
        updateManualInputState(); // Cập nhật trạng thái của các ô nhập thủ công
    }

    // Cập nhật trạng thái bật/tắt của các ô nhập thủ công
    private void updateManualInputState() {
        // On leaving manual mode, the fields are disabled, grayed and cleared. In runSimulation,
        // auto mode ignores their contents. On entering it, the current values are cleared, so
        // only typed values are sent.
        SwingUtilities.invokeLater(() -> {
            if (manualModeCheckbox.isSelected()) {
                dht11Entry.setEnabled(true);
                dht11Entry.setBackground(Color.WHITE); // Trở lại màu trắng khi bật
                mq2Entry.setEnabled(true);
                mq2Entry.setBackground(Color.WHITE);
                currentTemperature = Double.NaN;
                currentGas = -1;
                updateSensorValueLabel(dht11ValueLabel, "N/A", Color.BLUE);
                updateSensorValueLabel(mq2ValueLabel, "N/A", Color.BLUE);
            } else {
                dht11Entry.setEnabled(false);
                dht11Entry.setBackground(Color.LIGHT_GRAY); // Màu xám khi tắt
                mq2Entry.setEnabled(false);
                mq2Entry.setBackground(Color.LIGHT_GRAY);
                // Xóa nội dung của ô nhập thủ công khi chuyển từ thủ công sang tự động
                dht11Entry.setText("");
                mq2Entry.setText("");
                manualDht11Value = Double.NaN; // Reset giá trị thủ công
                manualMq2Value = -1;        // Reset giá trị thủ công
            }
        });
    }

    // Cập nhật màu LED
    private void updateLed(LedPanel ledPanel, Color color) {
        // Deferred to the event thread because it is called from the worker loop.
        SwingUtilities.invokeLater(() -> ledPanel.setLedColor(color));
    }

    // Cập nhật giá trị cảm biến trên GUI
    private void updateSensorValueLabel(JLabel valueLabel, String text, Color color) {
        SwingUtilities.invokeLater(() -> {
            valueLabel.setText(text);
            valueLabel.setForeground(color);
        });
    }


    // Bắt đầu mô phỏng
    private void startSimulation() {
        if (isRunning) {
            logMessage("Simulation is already running.", Color.ORANGE);
            return;
        }

        // isRunning is set before connecting so that the failure path through stopSimulation gets
        // past its "not running" guard and re-enables Start.
        isRunning = true;
        startButton.setEnabled(false);
        stopButton.setEnabled(true);
        statusLabel.setText("Trạng thái: Đang chạy...");
        statusLabel.setForeground(Color.ORANGE);
        logMessage("Starting simulation...", Color.BLUE);

        // Reset LEDs và giá trị cảm biến
        updateLed(dht11LedPanel, Color.GRAY);
        updateLed(mq2LedPanel, Color.GRAY);
        updateSensorValueLabel(dht11ValueLabel, "N/A", Color.BLUE);
        updateSensorValueLabel(mq2ValueLabel, "N/A", Color.BLUE);

        // Thiết lập giá trị ban đầu cho lastSendTime để gửi ngay lần đầu tiên
        lastDht11SendTime = System.currentTimeMillis() - 2100; // Đảm bảo DHT11 gửi ngay
        lastMq2SendTime = System.currentTimeMillis() - 1100;   // Đảm bảo MQ2 gửi ngay

        // Kết nối Socket
        try {
            clientSocket = new Socket(HOST, PORT);
            out = new PrintWriter(clientSocket.getOutputStream(), true);
            in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream())); // Khởi tạo để đọc phản hồi từ server
            logMessage("Connected to " + HOST + ":" + PORT, Color.GREEN);
            statusLabel.setText("Trạng thái: Đã kết nối & Đang chạy");
            statusLabel.setForeground(Color.GREEN);

            // Khởi động luồng mô phỏng
            simulationThread = new Thread(this::runSimulation);
            // A daemon thread does not keep the JVM alive after the window is disposed.
            simulationThread.setDaemon(true); // Đặt luồng làm daemon để nó tự đóng khi ứng dụng đóng
            simulationThread.start();

        } catch (IOException e) {
            logMessage("Error connecting to server: " + e.getMessage() + ". Make sure the server is running.", Color.RED);
            // A failed connect leaves clientSocket null, so stopSimulation skips the close and
            // only resets the UI state.
            stopSimulation(); // Gọi stopSimulation để reset trạng thái nút bấm
        }
    }

    // Dừng mô phỏng
    private void stopSimulation() {
        // Stops the loop, closes the socket and resets the UI. Calling it twice only logs "not
        // running" the second time.
        if (!isRunning) {
            logMessage("Simulation is not running.", Color.ORANGE);
            return;
        }

        isRunning = false;
        simulationThread = null; // Worker cũ thoát dù Start mới đặt lại isRunning
        startButton.setEnabled(true);
        stopButton.setEnabled(false);
        statusLabel.setText("Trạng thái: Đã dừng");
        statusLabel.setForeground(Color.RED);
        logMessage("Stopping simulation...", Color.BLUE);

        // Đóng Socket
        if (clientSocket != null) {
            try {
                clientSocket.close();
                logMessage("Connection closed.", Color.GREEN);
            } catch (IOException e) {
                logMessage("Error closing socket: " + e.getMessage(), Color.RED);
            } finally {
                // Nulling out makes the worker's null check fail on its next pass, so no new send
                // is tried on a closed stream. The next start opens a fresh connection.
                clientSocket = null;
                out = null;
                in = null;
            }
        }
        // Reset LEDs và giá trị cảm biến
        updateLed(dht11LedPanel, Color.GRAY);
        updateLed(mq2LedPanel, Color.GRAY);
        updateSensorValueLabel(dht11ValueLabel, "N/A", Color.BLUE);
        updateSensorValueLabel(mq2ValueLabel, "N/A", Color.BLUE);

        logMessage("Simulation stopped completely.", Color.BLUE);
    }

    // Logic mô phỏng chính (chạy trong luồng riêng)
    private void runSimulation() {
        // Worker loop run by simulationThread. It makes or reads one value pair per pass every 100
        // ms, and sends DHT11 at most every 2 s and MQ2 at most every 1 s. It exits within about
        // one pass after isRunning becomes false or a newer start replaces the thread.
        while (isRunning && simulationThread == Thread.currentThread()) {
            long currentTime = System.currentTimeMillis();

            // --- Logic Cập Nhật Dữ Liệu ---
            // Dữ liệu sẽ được tạo/đọc mỗi vòng lặp, nhưng chỉ gửi khi đến chu kỳ
            Double newTemp = null; // Null nghĩa là chưa có giá trị mới được cập nhật
            Integer newGas = null;

            if (autoMode) {
                // Tạo dữ liệu ngẫu nhiên
                newTemp = 20.0 + random.nextDouble() * 40.0; // Temp in [20..60)
                // nextInt(9801) returns 0..9800, so gas is 200..10000 inclusive.
                newGas = 200 + random.nextInt(9801); // [200..10000]
            } else {
                // Đọc dữ liệu từ ô nhập thủ công
                try {
                    // Manual mode reads the text fields directly on every pass. An empty field
                    // leaves newTemp/newGas null, so the last value typed in this mode is kept and
                    // re-sent.
                    String dht11Str = dht11Entry.getText();
                    String mq2Str = mq2Entry.getText();

                    // Chỉ cập nhật nếu giá trị hợp lệ
                    if (!dht11Str.isEmpty()) {
                        // Double.parseDouble ignores leading and trailing spaces, but
                        // Integer.parseInt rejects them. A bad temperature also skips reading gas
                        // for this pass, because the exception leaves the block first.
                        newTemp = Double.parseDouble(dht11Str);
                    }
                    if (!mq2Str.isEmpty()) {
                        newGas = Integer.parseInt(mq2Str);
                    }

                } catch (NumberFormatException e) {
                    // This fires on every pass while a field holds non-numeric text, so the
                    // message repeats every 100 ms.
                    logMessage("Input error: Invalid temperature or gas value. Please enter numbers.", Color.RED);
                }
            }

            // Cập nhật giá trị hiện tại và GUI
            if (newTemp != null) {
                currentTemperature = newTemp;
                // The label shows the same truncated integer that goes on the wire.
                updateSensorValueLabel(dht11ValueLabel, String.format("%d°C", (int)currentTemperature), Color.BLUE);
            }
            if (newGas != null) {
                currentGas = newGas;
                updateSensorValueLabel(mq2ValueLabel, String.format("%d ppm", currentGas), Color.BLUE);
            }


            // --- Logic Gửi Dữ Liệu và GUI ---
            try {
                // Local copy: Stop may null out between the check and the send.
                PrintWriter writer = out;
                // Kiểm tra và gửi DHT11
                boolean dht11Sent = false;
                // lastDht11SendTime only advances when a message is actually sent. With no valid
                // value, this check passes again on every 100 ms pass, so the manual-mode warning
                // below repeats about ten times a second.
                if (currentTime - lastDht11SendTime >= 2000) { // 2000 ms = 2 giây
                    // NaN means "no temperature yet". Typing "NaN" parses to NaN and is treated
                    // the same way.
                    if (writer != null && !Double.isNaN(currentTemperature)) { // Kiểm tra hợp lệ trước khi gửi
                        // println ends the line. PrintWriter keeps write errors to itself, so
                        // checkError tells when the server has closed the connection.
                        String msgDht11 = String.format("TEMP:%d", (int)currentTemperature);
                        writer.println(msgDht11);
                        if (writer.checkError()) throw new IOException("Connection lost");
                        logMessage(String.format("Đã gửi DHT11: '%s'", msgDht11), new Color(128,0,128)); // Purple color
                        lastDht11SendTime = currentTime;
                        dht11Sent = true;
                    } else if (Double.isNaN(currentTemperature) && !autoMode) {
                        logMessage("Không đủ dữ liệu DHT11 hợp lệ để gửi (kiểm tra nhập liệu thủ công).", Color.ORANGE);
                    }
                }
                // The LED is green only on the pass that sent. The next pass sets it back to gray,
                // so a send shows as a blink of about 100 ms.
                updateLed(dht11LedPanel, dht11Sent ? Color.GREEN : Color.GRAY);


                // Kiểm tra và gửi MQ2
                boolean mq2Sent = false;
                if (currentTime - lastMq2SendTime >= 1000) { // 1000 ms = 1 giây
                    // -1 means "no gas value yet", so a typed value of -1 is never sent and
                    // triggers the warning instead.
                    if (writer != null && currentGas != -1) { // Kiểm tra hợp lệ trước khi gửi
                        String msgMq2 = String.format("GAS:%d", currentGas);
                        writer.println(msgMq2);
                        if (writer.checkError()) throw new IOException("Connection lost");
                        logMessage(String.format("Đã gửi MQ2: '%s'", msgMq2), new Color(128,0,128)); // Purple color
                        lastMq2SendTime = currentTime;
                        mq2Sent = true;
                    } else if (currentGas == -1 && !autoMode) {
                        logMessage("Không đủ dữ liệu MQ2 hợp lệ để gửi (kiểm tra nhập liệu thủ công).", Color.ORANGE);
                    }
                }
                updateLed(mq2LedPanel, mq2Sent ? Color.GREEN : Color.GRAY);


            } catch (Exception e) { // Bắt các lỗi chung hơn như SocketException
                // Suppresses the error message when the stop came from the user (or a newer start)
                // rather than from a failure.
                Thread worker = Thread.currentThread();
                if (simulationThread == worker) { // Chỉ ghi log lỗi nếu chưa dừng chủ động
                    logMessage("Socket error during simulation: " + e.getMessage(), Color.RED);
                }
                // stopSimulation closes the socket and resets the buttons and LEDs on the event
                // thread, unless a Stop or a new Start came first.
                SwingUtilities.invokeLater(() -> { if (simulationThread == worker) stopSimulation(); }); // Dừng mô phỏng nếu có lỗi Socket
                break; // Thoát khỏi vòng lặp
            }

            // Nghỉ trong một khoảng thời gian ngắn để tránh sử dụng CPU quá mức
            // và để luồng có thể đáp ứng các tín hiệu ngắt
            try {
                // The 100 ms sleep sets the timing resolution. A send happens on the first pass at
                // or after the period, so spacing is roughly 2000–2100 ms and 1000–1100 ms.
                Thread.sleep(100); // Kiểm tra sau mỗi 100ms
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared before the loop ends.
                Thread.currentThread().interrupt(); // Giữ trạng thái ngắt
                logMessage("Simulation thread interrupted.", Color.RED);
                isRunning = false; // Dừng vòng lặp
            }
        }
        logMessage("Giả lập đã dừng hoàn toàn.", Color.BLUE);
    }

    /**
     * The window uses DO_NOTHING_ON_CLOSE, so this dialog is the only close path. Choosing No
     * leaves the window and any running simulation untouched.
     */
    private void onClosing() {
        // Xác nhận trước khi đóng
        int confirm = JOptionPane.showConfirmDialog(this, "Bạn có muốn thoát ứng dụng không?", "Thoát", JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
            // Closes the socket before dispose. The daemon worker ends with the JVM in any case.
            stopSimulation();
            dispose(); // Đóng JFrame và giải phóng tài nguyên
        }
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> {
            ESP32SimulatorApp app = new ESP32SimulatorApp();
            app.setVisible(true);

            // Thêm WindowListener để xử lý sự kiện đóng cửa sổ
            app.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    app.onClosing();
                }
            });
        });
    }
}
