// Stand-in for the maker's licence server (licencias.example) and app service (appservice.example),
// which can't be had here: one small HTTP server on 127.0.0.1:$STUBS_PORT. The app reaches it as the
// JVM's HTTP proxy (http.proxyHost=127.0.0.1, http.proxyPort=$STUBS_PORT), so its URLs stay as they
// are. It always refuses: every licence is unknown and every serial expired the day before today.
// Start it with: STUBS_PORT=18080 java stubs/StubServer.java

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class StubServer {

    static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress("127.0.0.1", Integer.parseInt(System.getenv("STUBS_PORT"))), 0);
        // Activacion reads these five fields; null for each means no such licence.
        server.createContext("/ws/obtener_datos_licencia.php", exchange -> answer(exchange,
                "{\"id_serie\":null,\"serial\":null,\"nivel_libro\":null,\"fue_activada\":null,\"fecha_activacion\":null}"));
        server.createContext("/ws/obtener_diacaducidad_por_serial.php", exchange -> answer(exchange,
                "{\"estado\":1,\"datos\":\"" + LocalDateTime.now().minusDays(1).format(FECHA) + "\"}"));
        // saber_fecha.php?dias=N: today plus N days; N empty: today.
        server.createContext("/ws/saber_fecha.php", exchange -> {
            String dias = exchange.getRequestURI().getQuery().replaceFirst("^dias=", "");
            answer(exchange, "{\"caducidad\":\""
                    + LocalDateTime.now().plusDays(dias.isEmpty() ? 0 : Long.parseLong(dias)).format(FECHA) + "\"}");
        });
        server.start();
    }

    static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
