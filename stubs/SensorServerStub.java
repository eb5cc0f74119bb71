/*
 * Stand-in for the server that receives the ESP32's readings; not the real server.
 * It listens on 127.0.0.1:12345, takes one connection after another (every Start opens a new one,
 * Stop closes it) and prints each line as it arrives. Start it with: java stubs/SensorServerStub.java
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SensorServerStub {

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(12345, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Listening on 127.0.0.1:12345");
            while (true) {
                try (Socket client = server.accept();
                     BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()))) {
                    System.out.println("Simulator connected from " + client.getRemoteSocketAddress());
                    String line;
                    while ((line = in.readLine()) != null) {
                        System.out.println("Received: " + line);
                    }
                } catch (IOException e) {
                    System.out.println("Connection error: " + e.getMessage());
                }
                System.out.println("Simulator disconnected");
            }
        }
    }
}
