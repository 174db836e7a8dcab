/*
 * Stand-in del gateway "spy" con le sue lampade (un dispositivo, non il prodotto vero): un server
 * TCP su questa macchina che risponde ai frame di serialCommunication. Intestazione FF ED ED ED in
 * arrivo e FF EC EC EC in uscita, byte 4 la lunghezza L, byte 5 il tipo, checksum in L+3 (somma
 * dei byte 4..L+2), seriale in BCD nei byte 7..10.
 *
 * Avvio: java gateway.SimulatoreGateway PORTA SERIALE[:opzioni] ...
 * opzioni: e = in emergenza, x = fuori bus (non risponde mai), g = guasta (fallisce i test),
 *          n = nuova (non inizializzata)
 */
package gateway;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class SimulatoreGateway {

    /** Sondaggi in cui una lampada resta in test (stato 4) prima di dare il risultato. */
    static final int SONDAGGI_IN_TEST = 15;

    public static class Lampada {
        public final String seriale;
        public volatile boolean inizializzata = true, emergenza, fuoriBus, guasta, rest, accesa = true, detect;
        public int statoFunz, risultatoFunz = 0xff, statoAut, risultatoAut = 0xff;
        int sondaggiFunz, sondaggiAut;

        public Lampada(String descrizione) {
            String[] parti = descrizione.split(":");
            seriale = parti[0];
            String opzioni = parti.length > 1 ? parti[1] : "";
            emergenza = opzioni.contains("e");
            fuoriBus = opzioni.contains("x");
            guasta = opzioni.contains("g");
            inizializzata = !opzioni.contains("n");
        }

        byte[] bcd() {
            byte[] b = new byte[4];
            for (int i = 0; i < 4; i++)
                b[i] = (byte) (((seriale.charAt(2 * i) - '0') << 4) | (seriale.charAt(2 * i + 1) - '0'));
            return b;
        }
    }

    public final List<Lampada> lampade = new ArrayList<Lampada>();
    /** Ogni frame ricevuto con checksum giusto, nell'ordine di arrivo. */
    public final List<byte[]> ricevuti = new ArrayList<byte[]>();
    private final ServerSocket server;

    public SimulatoreGateway(int porta, String... descrizioni) throws IOException {
        for (String d : descrizioni) lampade.add(new Lampada(d));
        server = new ServerSocket(porta);
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) servi(server.accept());
                } catch (IOException e) {
                    // server chiuso
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public int porta() {
        return server.getLocalPort();
    }

    public void chiudi() throws IOException {
        server.close();
    }

    public static byte checksum(byte[] f) {
        byte somma = 0;
        for (int i = 4; i <= f[4] + 2; i++) somma += f[i];
        return somma;
    }

    private void servi(final Socket socket) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    socket.setTcpNoDelay(true);
                    InputStream in = socket.getInputStream();
                    OutputStream out = socket.getOutputStream();
                    byte[] buf = new byte[1024];
                    int n = 0, letti;
                    while ((letti = in.read(buf, n, buf.length - n)) > 0) {
                        n += letti;
                        // scarta quello che precede l'intestazione FF ED ED ED
                        int inizio = 0;
                        while (inizio + 3 < n && !(buf[inizio] == (byte) 0xff && buf[inizio + 1] == (byte) 0xed && buf[inizio + 2] == (byte) 0xed && buf[inizio + 3] == (byte) 0xed))
                            inizio++;
                        while (n - inizio > 4 && n - inizio >= (buf[inizio + 4] & 0xff) + 4) {
                            int lunghezza = (buf[inizio + 4] & 0xff) + 4;
                            byte[] frame = new byte[lunghezza];
                            System.arraycopy(buf, inizio, frame, 0, lunghezza);
                            inizio += lunghezza;
                            rispondi(frame, out);
                        }
                        System.arraycopy(buf, inizio, buf, 0, n - inizio);
                        n -= inizio;
                    }
                } catch (IOException | InterruptedException e) {
                    // connessione chiusa
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    private static String esadecimale(byte[] f) {
        StringBuilder sb = new StringBuilder();
        for (byte b : f) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    private void rispondi(byte[] f, OutputStream out) throws IOException, InterruptedException {
        System.out.println("gateway: ricevuto " + esadecimale(f));
        if (f.length < 12 || checksum(f) != f[f.length - 1]) {
            System.out.println("gateway: frame scartato");
            return;
        }
        synchronized (ricevuti) {
            ricevuti.add(f);
        }
        boolean broadcast = f[6] == (byte) 0xfe;
        List<Lampada> destinatarie = new ArrayList<Lampada>();
        for (Lampada l : lampade) {
            byte[] sn = l.bcd();
            if (!l.fuoriBus && (broadcast || (sn[0] == f[7] && sn[1] == f[8] && sn[2] == f[9] && sn[3] == f[10])))
                destinatarie.add(l);
        }
        for (Lampada l : destinatarie) {
            switch (f[5]) {
                case 0: // autoid: byte 11 = 1 solo le lampade non inizializzate
                    if (f[11] == 0 || !l.inizializzata) invia(out, l, 1, 10);
                    break;
                case 2: // setup
                    l.inizializzata = true;
                    invia(out, l, 3, 8);
                    break;
                case 7: // interrogazione
                    invia(out, l, 8, 44);
                    break;
                case 14: // avvio test: 1 funzionale, 2 autonomia
                    if (f[11] == 1) { l.statoFunz = 4; l.sondaggiFunz = SONDAGGI_IN_TEST; }
                    else { l.statoAut = 4; l.sondaggiAut = SONDAGGI_IN_TEST; }
                    break;
                case 5: // stop test
                    if (f[11] == 1) l.statoFunz = 0; else l.statoAut = 0;
                    break;
                case 6: // rest (byte 11) e detect (byte 12)
                    l.rest = f[11] == 1;
                    l.detect = f[12] == 1;
                    break;
                case 15: // on/off
                    l.accesa = f[11] == 1;
                    break;
                case 0x0b: // 0 reset (la lampada torna non inizializzata), 1 cancella errori
                    if (f[11] == 0) l.inizializzata = false;
                    else {
                        if (l.risultatoFunz == 0) l.risultatoFunz = 0xff;
                        if (l.risultatoAut == 0) l.risultatoAut = 0xff;
                    }
                    break;
                default: // 13 monitor bus: nessuna risposta
                    break;
            }
        }
    }

    /** Il frame di risposta della lampada: tipo 1 autoid, 3 setup, 8 interrogazione. */
    public static byte[] risposta(Lampada l, int tipo, int lunghezza) {
        byte[] r = new byte[lunghezza + 4];
        r[0] = (byte) 0xff;
        r[1] = r[2] = r[3] = (byte) 0xec;
        r[4] = (byte) lunghezza;
        r[5] = (byte) tipo;
        r[6] = (byte) 0xff;
        System.arraycopy(l.bcd(), 0, r, 7, 4);
        if (tipo == 1) r[12] = 60; // autonomia nominale
        if (tipo == 8) {
            if (l.statoFunz == 4 && --l.sondaggiFunz < 0) { l.statoFunz = 0; l.risultatoFunz = l.guasta ? 0 : 1; }
            if (l.statoAut == 4 && --l.sondaggiAut < 0) { l.statoAut = 0; l.risultatoAut = l.guasta ? 0 : 1; }
            r[12] = (byte) (l.inizializzata ? 1 : 0);
            r[13] = (byte) (l.rest ? 1 : 0);
            r[14] = (byte) (l.emergenza ? 1 : 0);
            r[15] = (byte) (l.accesa ? 1 : 0);
            r[16] = (byte) (l.detect ? 1 : 0);
            r[26] = 60;
            r[39] = (byte) l.statoFunz;
            r[40] = (byte) l.risultatoFunz;
            r[45] = (byte) l.statoAut;
            r[46] = (byte) l.risultatoAut;
        }
        r[lunghezza + 3] = checksum(r);
        return r;
    }

    private void invia(OutputStream out, Lampada l, int tipo, int lunghezza) throws IOException, InterruptedException {
        byte[] r = risposta(l, tipo, lunghezza);
        // un frame per scrittura, con una pausa: il lettore prende un frame per lettura
        out.write(r);
        out.flush();
        System.out.println("gateway: inviato  " + esadecimale(r));
        Thread.sleep(100);
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        String[] descrizioni = new String[args.length - 1];
        System.arraycopy(args, 1, descrizioni, 0, descrizioni.length);
        SimulatoreGateway g = new SimulatoreGateway(Integer.parseInt(args[0]), descrizioni);
        System.out.println("gateway: in ascolto sulla porta " + g.porta() + " con " + g.lampade.size() + " lampade");
        Thread.currentThread().join();
    }
}
