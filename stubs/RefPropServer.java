/*
 * Stand-in for the refrigerant calculation server that RefPropertyLab talks to; the real one can't
 * be had here. Run: java stubs/RefPropServer.java [port]   (default 7101, on 127.0.0.1)
 *
 * Request (one write, UTF-8): REF;TYPE;V1;V2;  e.g. R22;PT;300;20;
 *   REF is R22, R134A, R404A or R410A; V1 is the pressure in kPa; TYPE PT gives V2 as the
 *   temperature in ℃, PH as the enthalpy in kJ/kg, PS as the entropy in kJ/kg-K.
 * Reply (one write): (T,v,℃);(P,v,kPa);(D,v,kg/m³);(H,v,kJ/kg);(S,v,kJ/kg-K);
 *   or one record (Error,why,-) for a request it cannot compute.
 *
 * The model is an ideal gas with constant cp, not REFPROP: h = cp·(T − T0),
 * s = cp·ln(T / T0) − R·ln(P / P0), D = P / (R·T), with T0 = 273.15 K and P0 = 101.325 kPa.
 * Each connection stays open for further requests; clients are served at once, each on a thread.
 */

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RefPropServer {

    static final double T0 = 273.15, P0 = 101.325, R_UNIVERSAL = 8.314462618;

    /** Molar mass in g/mol and ideal-gas cp in kJ/(kg·K) of each refrigerant. */
    static final Map<String, double[]> REFRIGERANTS = Map.of(
            "R22", new double[] {86.47, 0.66},
            "R134A", new double[] {102.03, 0.85},
            "R404A", new double[] {97.60, 0.87},
            "R410A", new double[] {72.58, 0.82});

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7101;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + port);
            while (true) {
                Socket client = server.accept();
                new Thread(() -> serve(client)).start();
            }
        }
    }

    static void serve(Socket client) {
        String who = client.getRemoteSocketAddress().toString();
        System.out.println("open " + who);
        try (client; InputStream in = client.getInputStream(); OutputStream out = client.getOutputStream()) {
            byte[] buffer = new byte[2048];
            int n;
            while ((n = in.read(buffer)) > 0) {
                String request = new String(buffer, 0, n, StandardCharsets.UTF_8).trim();
                String reply = reply(request);
                System.out.println("request " + request + " reply " + reply);
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("error " + who + " " + e);
        }
        System.out.println("close " + who);
    }

    static String reply(String request) {
        String[] fields = request.split(";");
        if (fields.length < 4) {
            return error("request needs REF;TYPE;V1;V2;");
        }
        double[] gas = REFRIGERANTS.get(fields[0].trim());
        if (gas == null) {
            return error("unknown refrigerant " + fields[0].trim());
        }
        double p, v;
        try {
            p = Double.parseDouble(fields[2].trim());
            v = Double.parseDouble(fields[3].trim());
        } catch (NumberFormatException e) {
            return error("not a number");
        }
        if (!Double.isFinite(p) || !Double.isFinite(v)) {
            return error("not a number");
        }
        double r = R_UNIVERSAL / gas[0], cp = gas[1];
        if (!(p > 0)) {
            return error("pressure must be above zero");
        }
        double t;
        switch (fields[1].trim()) {
            case "PT": t = v + T0; break;
            case "PH": t = T0 + v / cp; break;
            case "PS": t = T0 * Math.exp((v + r * Math.log(p / P0)) / cp); break;
            default: return error("unknown input type " + fields[1].trim());
        }
        if (!(t > 0) || Double.isInfinite(t)) {
            return error("absolute temperature must be above zero and finite");
        }
        return record("T", t - T0, "℃") + record("P", p, "kPa") + record("D", p / (r * t), "kg/m³")
                + record("H", cp * (t - T0), "kJ/kg") + record("S", cp * Math.log(t / T0) - r * Math.log(p / P0), "kJ/kg-K");
    }

    static String record(String name, double value, String unit) {
        return "(" + name + "," + BigDecimal.valueOf(value).toPlainString() + "," + unit + ");";
    }

    static String error(String why) {
        return "(Error," + why + ",-);";
    }
}
