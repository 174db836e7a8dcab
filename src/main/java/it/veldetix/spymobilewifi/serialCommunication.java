/*
 * Drives a lamp bus through a TCP socket kept in Globali. A timer task sends request frames, and a
 * separate reader thread parses the reply frames. The two sides meet only through shared fields
 * and Globali state. Each tick of Globali.myTimer calls sendMsg, which picks a frame from
 * Globali.StatoSpy: poll one lamp, send a broadcast or addressed command, discover lamps, or set
 * one up. It usually also replaces the timer to set the next delay. The reader gathers bytes in
 * bufferMessaggio, checks the header, length byte and additive checksum, then dispatches on byte
 * 5. Counters numMess and numInit, the index puntatoreLampada and the buffer are written from both
 * threads.
 */
package it.veldetix.spymobilewifi;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Constructing an instance starts both the sending timer and the reader thread at once. The
 * constructor is the only entry point that is not private, so everything else follows from timer
 * ticks, incoming bytes and Globali.StatoSpy as set by other code.
 */
public class serialCommunication {

    /**
     * cont is the copy index inside the read loop, and sendMsg and resetTimerTask also zero it.
     * readChars holds the byte count returned by the most recent socket read.
     */
    int cont, readChars = 0;

    /**
     * Assembly buffer for one incoming frame, 100 bytes long. Indices 0-3 hold the header, 4 the
     * length byte, 5 the reply code, and the checksum sits at index [4]+3. It is replaced by a
     * fresh zeroed array, not cleared in place, whenever a frame is finished or rejected or a new
     * request is sent.
     */
    byte[] bufferMessaggio;
    /**
     * Count of valid bytes in bufferMessaggio. The copy loop never lets it pass 100, because bytes
     * that would land beyond index 99 are not copied.
     */
    int byteLettiMessaggio = 0;
    /**
     * Index into Globali.listLampade of the lamp polled in state START. It advances after a poll
     * reply or after four unanswered polls, and it wraps to 0 after the last lamp. It is also set
     * to 0 when discovery hands over to initialization.
     */
    int puntatoreLampada = 0;
    /**
     * sn holds four serial bytes in two forms. When a reply is parsed it gets the decimal value of
     * each BCD pair. When a polled lamp needs setup it gets the raw bytes instead. aut_nom takes
     * byte 26 of that poll reply, and the SETUP_LAMP branch of sendMsg reads both.
     */
    byte sn[] = {0, 0, 0, 0}, aut_nom = 0;

    /**
     * Period and first delay in milliseconds for the next Timer. Changing them has no effect until
     * a new Timer is scheduled, and each reschedule in the code first overwrites both.
     */
    long RETRY_TIME = 2000;
    long START_TIME = 500;
    boolean timerRunning = false;
    /**
     * Number of setup frames sent to the lamp at the head of serialNumberTrovati. It is reset to 0
     * when that lamp acknowledges or when it is dropped after its fourth frame.
     */
    int numInit = 0;
    private String serial = "SERIAL";
    /**
     * Rebuilt from Globali.s at the start of every sendMsg call, so each tick writes through a
     * stream taken from whatever socket Globali.s holds at that moment.
     */
    DataOutputStream outToServer = null;
    /**
     * Scratch flag for the duplicate check done when a setup acknowledgment arrives.
     */
    private boolean present = false;
    /**
     * Scratch totals for the recount done at the end of each poll cycle. They are compared with
     * the Globali totals and then copied into them.
     */
    int numAutKoLocal = 0;
    int numAutNaLocal = 0;
    int numAutOkLocal = 0;
    int numFunzOkLocal = 0;
    int numFunzKoLocal = 0;
    int numFunzNaLocal = 0;

    /**
     * Six bytes, 7 to 12, of one autoid reply. During initialization they are echoed back
     * unchanged as bytes 7 to 12 of the setup frame for that lamp.
     */
    private class lampadaTrovata {
        public byte msg[] = new byte[6];
    }

    /**
     * Queue of discovered lamps. The reader appends during ADD_LAMP or NEW_AUTOID, and the head is
     * removed on a setup acknowledgment or after four unanswered setup frames. The whole list is
     * cleared when the lamp limit is reached or when initialization finishes.
     */
    ArrayList<lampadaTrovata> serialNumberTrovati = new ArrayList<>();

    /**
     * Replaces any running Globali.myTimer with one that first fires Task after 500 ms and then
     * every 2000 ms, then starts the reader. Both are started before the constructor returns, so a
     * tick can run before the reader thread has wrapped the socket input.
     */
    serialCommunication() throws IOException {
        // Receive buffer shared with the reader thread; a single read fills at most these 100
        // bytes.
        byte[] readBuf = new byte[100];

        timerRunning = false;
        // Cancelling the old Timer first keeps a single stream of Task ticks; two live timers
        // would each call sendMsg and interleave frames.
        if (Globali.myTimer != null)
            Globali.myTimer.cancel();
        Globali.myTimer = new Timer();
        Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);

        // Reader thread: it owns the socket input and runs the parse-and-dispatch logic for every
        // reply. It shares bufferMessaggio, byteLettiMessaggio, puntatoreLampada and the counters
        // with the timer thread.
        new Thread(
                new Runnable() {
                    public void run() {
                        byte crc_calcolato;

                        Timer readTimer = new Timer(); //dopo 10 min senza byte in arrivo azzera il buffer di lettura
                        // Globali.inFromServer is nulled and the buffer replaced before the stream
                        // is opened, so no bytes from an earlier connection are parsed.
                        Globali.inFromServer = null;
                        bufferMessaggio = new byte[100];


                        try {
                            Globali.inFromServer = new BufferedInputStream(Globali.s.getInputStream());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Publishes this reader thread in Globali.readThread.
                        Globali.readThread = Thread.currentThread();

                        // The body always ends by interrupting itself and breaking, so the thread
                        // leaves after the inner loop ends the first time.
                        while (!Thread.currentThread().isInterrupted()) {
                            cont = 0;
                            // Reads continue while Globali.connesso stays true. Any IOException,
                            // including the end-of-stream case thrown just below, interrupts the
                            // thread and leaves the loop.
                            while (Globali.connesso) {
                                try {
                                    // Blocks until at least one byte arrives. One chunk may hold
                                    // part of a frame or the tail of one frame plus the start of
                                    // the next, so parsing works on the accumulated buffer, not on
                                    // the chunk.
                                    readChars = Globali.inFromServer.read(readBuf);
                                    // -1: il gateway ha chiuso la connessione, come un errore di lettura
                                    if (readChars < 0) throw new IOException("connessione chiusa dal gateway");
                                    // Every chunk restarts the ten-minute inactivity watchdog. A
                                    // cancelled java.util.Timer cannot schedule again, so a new
                                    // one is created each time.
                                    readTimer.cancel();
                                    readTimer = new Timer();
                                    readTimer.schedule(new resetTimerTask(), 600000);

                                    Log.d(serial, "arrivati  " + readChars + " byte");
                                    cont = 0;
                                    // Appends the chunk after the bytes already held, stopping at
                                    // index 99. Example: with 95 bytes held and 10 arriving, only
                                    // 5 are copied into indices 95 to 99, and byteLettiMessaggio
                                    // becomes 100.
                                    while ((cont < readChars) && ((cont + byteLettiMessaggio) <= 99)) {
                                        bufferMessaggio[cont + byteLettiMessaggio] = readBuf[cont];
                                        Log.d(serial, (byteLettiMessaggio + cont) + "   " + bufferMessaggio[byteLettiMessaggio + cont]);
                                        cont++;
                                    }
                                    byteLettiMessaggio += cont;
                                    // At least five bytes are needed before the length byte at
                                    // index 4 can be read.
                                    if (byteLettiMessaggio > 4) {
                                        Globali.inFromServer.mark(0);
                                        // Incoming frames must begin with 0xff followed by three
                                        // 0xec bytes, unlike the 0xff 0xed 0xed 0xed header of
                                        // outgoing frames. Any other start discards the whole
                                        // buffer, so parsing resumes only from the next chunk,
                                        // which is then taken as index 0.
                                        if ((bufferMessaggio[0] == (byte) (0xff)) && (bufferMessaggio[1] == (byte) (0xec)) && (bufferMessaggio[2] == (byte) (0xec)) && (bufferMessaggio[3] == (byte) (0xec))) {
                                            Log.d(serial, "intestazione ok");
                                            // A frame spans [4]+4 bytes, the last being the
                                            // checksum at [4]+3. Example: with length byte 8 the
                                            // frame needs 12 bytes and the checksum is at index
                                            // 11. Until that many bytes are held nothing is
                                            // cleared, and the next read keeps appending.
                                            if (byteLettiMessaggio > (bufferMessaggio[4] + 3)) {
                                                {
                                                    // Each serial byte is read as two BCD digits. For
                                                    // example 0x12 (18) becomes 18/16*10 + 18%16 = 12. A
                                                    // matching string sn0..sn3 is "0" when the byte
                                                    // divided by 16 is zero, padding single digits.
                                                    // Bytes 0x12 0x34 0x05 0x78 give sn 12, 34, 5, 78
                                                    // and later the serial string "12340578".
                                                    sn[0] = (byte) ((bufferMessaggio[7] & 255) / 16 * 10 + (bufferMessaggio[7] & 255) % 16);
                                                    String sn0 = "";
                                                    if ((bufferMessaggio[7] / 16) == 0)
                                                        sn0 = "0";
                                                    sn[1] = (byte) ((bufferMessaggio[8] & 255) / 16 * 10 + (bufferMessaggio[8] & 255) % 16);
                                                    String sn1 = "";
                                                    if ((bufferMessaggio[8] / 16) == 0)
                                                        sn1 = "0";
                                                    sn[2] = (byte) ((bufferMessaggio[9] & 255) / 16 * 10 + (bufferMessaggio[9] & 255) % 16);
                                                    String sn2 = "";
                                                    if ((bufferMessaggio[9] / 16) == 0)
                                                        sn2 = "0";
                                                    sn[3] = (byte) ((bufferMessaggio[10] & 255) / 16 * 10 + (bufferMessaggio[10] & 255) % 16);
                                                    String sn3 = "";
                                                    if ((bufferMessaggio[10] / 16) == 0)
                                                        sn3 = "0";

                                                    // A buffer of 94 or more bytes is rejected and
                                                    // cleared before the checksum is computed.
                                                    if (byteLettiMessaggio < 94) {
                                                        // crc uses the length byte of this buffer, so the
                                                        // sum covers indices 4 to [4]+2 of the frame just
                                                        // received.
                                                        crc_calcolato = crc(bufferMessaggio);
                                                        // Only length bytes from 1 to 98 are accepted; any
                                                        // other value clears the buffer.
                                                        if ((bufferMessaggio[4] > 0) && (bufferMessaggio[4] < 99)) {
                                                            if (crc_calcolato == bufferMessaggio[bufferMessaggio[4] + 3]) {
                                                                // Dispatch on the reply code in byte 5; only codes
                                                                // 1, 3 and 8 have a branch.
                                                                switch (bufferMessaggio[5]) {
                                                                    case 1: {//risp autoid
                                                                        // An autoid reply is recorded only while
                                                                        // Globali.StatoSpy is ADD_LAMP or NEW_AUTOID. In any
                                                                        // other state it is logged and the buffer reset.
                                                                        Log.d(serial, "risposta autoid lampada " + bufferMessaggio[7] + " " + bufferMessaggio[8] + " " + bufferMessaggio[9] + " " + bufferMessaggio[10]);
                                                                        // controllo se è un autoid in inizializzazione
                                                                        if ((Globali.StatoSpy == Globali.ADD_LAMP) || (Globali.StatoSpy == Globali.NEW_AUTOID)) {
                                                                            // Bytes 7 to 12 of the reply are stored for the
                                                                            // later setup frame. Every reply adds an entry and
                                                                            // bumps Globali.numLampadeTrovate, including a
                                                                            // second reply from the same lamp.
                                                                            lampadaTrovata tmp = new lampadaTrovata();
                                                                            tmp.msg[0] = bufferMessaggio[7];
                                                                            tmp.msg[1] = bufferMessaggio[8];
                                                                            tmp.msg[2] = bufferMessaggio[9];
                                                                            tmp.msg[3] = bufferMessaggio[10];
                                                                            tmp.msg[4] = bufferMessaggio[11];
                                                                            tmp.msg[5] = bufferMessaggio[12];
                                                                            serialNumberTrovati.add(tmp);
                                                                            Globali.numLampadeTrovate += 1;
                                                                        }
                                                                        // The frame was already known to be complete when
                                                                        // the branch was entered, so this reset always runs,
                                                                        // and the next reply starts at index 0.
                                                                        if (byteLettiMessaggio > (bufferMessaggio[4] + 3)) {
                                                                            Log.d(serial, "cancello buffer read 301");
                                                                            bufferMessaggio = new byte[100];
                                                                            byteLettiMessaggio = 0;
                                                                        }
                                                                        break;
                                                                    }
                                                                    case 3: //risposta setup
                                                                    {
                                                                        // A setup acknowledgment finishes the lamp at the
                                                                        // head of serialNumberTrovati, but only while
                                                                        // initialization is running.
                                                                        Log.d(serial, "risposta setup ack lampada " + bufferMessaggio[7] + " " + bufferMessaggio[8] + " " + bufferMessaggio[9] + " " + bufferMessaggio[10]);
                                                                        // controllo se ho concluso l'inizializzazione
                                                                        if (Globali.StatoSpy == Globali.INIZIALIZZAZIONE) {
                                                                            // numInit goes back to 0 and the head entry is
                                                                            // removed, so the next initialization tick addresses
                                                                            // the next discovered lamp with a full four tries.
                                                                            numInit = 0;
                                                                            if (serialNumberTrovati.size() > 0) {
                                                                                serialNumberTrovati.remove(0);
                                                                            }
                                                                            // Rebuilds the decimal serial from the converted sn
                                                                            // values and their padding strings, for example
                                                                            // "12340578", which is the form stored in the
                                                                            // database and compared with the existing lamps.
                                                                            String serial_num_rcv = sn0 + Integer.toString(sn[0]) + sn1 + Integer.toString(sn[1]) + sn2 + Integer.toString(sn[2]) + sn3 + Integer.toString(sn[3]);
                                                                            Globali.numLampadeInizializzate += 1;
                                                                            present = false;
                                                                            // A lamp already in Globali.listLampade, matched by
                                                                            // exact string equality, is counted as initialized
                                                                            // but not added again.
                                                                            for (lampada tmpLamp : Globali.listLampade) {
                                                                                if (tmpLamp.getSerial().equals(serial_num_rcv)) {
                                                                                    present = true;
                                                                                    break;
                                                                                }
                                                                            }
                                                                            if (!present) {
                                                                                // Below Globali.NUM_MAX_LAMPS the lamp is inserted
                                                                                // in the database and the returned row id is used
                                                                                // for a new lamp object. The object is appended with
                                                                                // both test results NA and bus state 1, and the NA
                                                                                // totals are raised to match. At the limit, the rest
                                                                                // of the discovery queue is discarded and numMess is
                                                                                // set to 4.
                                                                                if (Globali.listLampade.size() < Globali.NUM_MAX_LAMPS) {
                                                                                    long idNuova = lampade.insertLampada(Globali.db, serial_num_rcv, Globali.Impianto.ident);
                                                                                    Log.d(serial, "registrata lampada " + serial_num_rcv);
                                                                                    // Sets Globali.numMess to 1 after a new lamp is
                                                                                    // registered.
                                                                                    Globali.numMess = 1;

                                                                                    lampada tmp = new lampada((int) idNuova, serial_num_rcv, "", 1, new Test(), new Test(), new stato());
                                                                                    Globali.listLampade.add(tmp);
                                                                                    Globali.numAutNa += 1;
                                                                                    Globali.numFunzNa += 1;
                                                                                    // Marks the lamp just appended at the end of the
                                                                                    // list as not yet tested and present on the bus.
                                                                                    Globali.listLampade.get(Globali.listLampade.size() - 1).setRisultatoTestFunzionale(Globali.NA);
                                                                                    Globali.listLampade.get(Globali.listLampade.size() - 1).setRisultatoTestAutonomia(Globali.NA);
                                                                                    Globali.listLampade.get(Globali.listLampade.size() - 1).setStatoBus(1);
                                                                                } else {
                                                                                    Log.d(serial, "raggiunto max limite lampade");
                                                                                    serialNumberTrovati.clear();
                                                                                    Globali.numMess = 4;
                                                                                }
                                                                            } else {
                                                                                Log.d(serial, " lampada " + serial_num_rcv + "già presente");
                                                                            }
                                                                            // Restarts the timer so the next initialization tick
                                                                            // comes after 100 ms and then every 6.05 s.
                                                                            START_TIME = 100;
                                                                            RETRY_TIME = 6050;
                                                                            timerRunning = false;
                                                                            if (Globali.myTimer != null)
                                                                                Globali.myTimer.cancel();
                                                                            Globali.myTimer = new Timer();
                                                                            Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                                                                            timerRunning = true;
                                                                        }
                                                                        if (byteLettiMessaggio > (bufferMessaggio[4] + 3)) {
                                                                            Log.d(serial, "cancello buffer read 378");
                                                                            bufferMessaggio = new byte[100];
                                                                            byteLettiMessaggio = 0;
                                                                        }
                                                                        break;
                                                                    }
                                                                    // A poll reply is processed only in state START. In
                                                                    // other states it is only used to reset the buffer.
                                                                    case 8: { //risposta interroga lampada
                                                                        if (Globali.StatoSpy == Globali.START) {
                                                                            // Same decimal serial string as for a setup
                                                                            // acknowledgment. It is compared with the lamp
                                                                            // currently being polled.
                                                                            String serial_num_rcv = sn0 + Integer.toString(sn[0]) + sn1 + Integer.toString(sn[1]) + sn2 + Integer.toString(sn[2]) + sn3 + Integer.toString(sn[3]);

                                                                            Log.d(serial, "seriale " + serial_num_rcv);
                                                                            // The status bytes read from this reply are 14
                                                                            // (emergency), 45 and 46 (autonomy test state and
                                                                            // result), and 39 and 40 (functional test state and
                                                                            // result).
                                                                            Log.d(serial, "stato emergenza " + bufferMessaggio[14]);
                                                                            Log.d(serial, "stato test aut " + bufferMessaggio[45]);
                                                                            Log.d(serial, "risultato test aut " + bufferMessaggio[46]);
                                                                            Log.d(serial, "stato test funz " + bufferMessaggio[39]);
                                                                            Log.d(serial, "risultato test funz " + bufferMessaggio[40]);

                                                                            // Only a reply from the lamp at puntatoreLampada is
                                                                            // applied. A reply from any other lamp, or any reply
                                                                            // when the list is empty, changes nothing but the
                                                                            // buffer.
                                                                            if ((Globali.listLampade.size() != 0) && (Globali.listLampade.get(puntatoreLampada).getSerial().equals(serial_num_rcv))) {

                                                                                // sendMsg sets bus state 0 after four unanswered
                                                                                // polls. A later reply sets it back to 1, lowers
                                                                                // Globali.numLampsNonRisp and stores the change in
                                                                                // the database.
                                                                                if ((Globali.listLampade.get(puntatoreLampada).getStatoBus() == 0) && (Globali.numLampsNonRisp > 0)) {
                                                                                    //controllo se la lampada ha ripreso a comunicare
                                                                                    Log.d(serial, "la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " ha ripreso a rispondere");
                                                                                    Globali.numLampsNonRisp -= 1;

                                                                                    Globali.listLampade.get(puntatoreLampada).setStatoBus(1);

                                                                                    lampade.updateLampada(Globali.db, Globali.listLampade.get(puntatoreLampada).getId(), Globali.listLampade.get(puntatoreLampada).getSerial(), Globali.Impianto.ident, Globali.listLampade.get(puntatoreLampada).getDescrizione(), Globali.listLampade.get(puntatoreLampada).getRisultatoTestFunzionale(), Globali.listLampade.get(puntatoreLampada).getRisultatoTestAutonomia(), 1, Globali.listLampade.get(puntatoreLampada).getEmergenza());
                                                                                }

                                                                                // Globali.numLampsEmer changes only on a transition.
                                                                                // It goes up when the stored emergency state is 0
                                                                                // and byte 14 is nonzero, and down on the reverse.
                                                                                // Each transition is also written to the database
                                                                                // with byte 14 as the new value.
                                                                                if (Globali.listLampade.get(puntatoreLampada).getStato().stato_emergenza == 0) {
                                                                                    if (bufferMessaggio[14] != 0) {
                                                                                        Log.d("3", "la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " è in emergenza");
                                                                                        Globali.numLampsEmer += 1;
                                                                                        lampade.updateLampada(Globali.db, Globali.listLampade.get(puntatoreLampada).getId(), Globali.listLampade.get(puntatoreLampada).getSerial(), Globali.Impianto.ident, Globali.listLampade.get(puntatoreLampada).getDescrizione(), Globali.listLampade.get(puntatoreLampada).getRisultatoTestFunzionale(), Globali.listLampade.get(puntatoreLampada).getRisultatoTestAutonomia(), 1, bufferMessaggio[14]);
                                                                                    } else
                                                                                        Log.d("2", "1");
                                                                                } else {
                                                                                    if (bufferMessaggio[14] == 0) {
                                                                                        Log.d("3", "la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " è uscita dall'emergenza");
                                                                                        Globali.numLampsEmer -= 1;
                                                                                        lampade.updateLampada(Globali.db, Globali.listLampade.get(puntatoreLampada).getId(), Globali.listLampade.get(puntatoreLampada).getSerial(), Globali.Impianto.ident, Globali.listLampade.get(puntatoreLampada).getDescrizione(), Globali.listLampade.get(puntatoreLampada).getRisultatoTestFunzionale(), Globali.listLampade.get(puntatoreLampada).getRisultatoTestAutonomia(), 1, bufferMessaggio[14]);

                                                                                    } else
                                                                                        Log.d("2", "2");
                                                                                }
                                                                                // The new emergency byte is stored on the lamp after
                                                                                // the transition has been compared, so the next
                                                                                // reply compares against this one.
                                                                                Globali.listLampade.get(puntatoreLampada).setEmergenza(bufferMessaggio[14]);

                                                                                // The value 4 in byte 45 counts as being in the
                                                                                // autonomy test. Globali.inTestAutonomia moves only
                                                                                // when the lamp's stored state flips between 0 and
                                                                                // 1, not on every reply.
                                                                                if (Globali.listLampade.get(puntatoreLampada).getStatoTestAut() == 0) {
                                                                                    if (bufferMessaggio[45] == 4) {
                                                                                        Log.d("3", "la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " è in test aut");
                                                                                        Globali.listLampade.get(puntatoreLampada).setStatoTestAut(1);
                                                                                        Globali.inTestAutonomia += 1;
                                                                                    }
                                                                                } else {
                                                                                    if (bufferMessaggio[45] != 4) {
                                                                                        Log.d("3", "la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " ha finito il test aut");
                                                                                        Globali.listLampade.get(puntatoreLampada).setStatoTestAut(0);
                                                                                        Globali.inTestAutonomia -= 1;
                                                                                    }
                                                                                }
                                                                                // The result byte is stored on every matching reply,
                                                                                // whatever the test state.
                                                                                Globali.listLampade.get(puntatoreLampada).setRisultatoTestAutonomia(bufferMessaggio[46]);

                                                                                // Same transition counting for the functional test,
                                                                                // using byte 39 for the state and
                                                                                // Globali.inTestFunzionale as the total.
                                                                                if (Globali.listLampade.get(puntatoreLampada).getStatoTestFunz() == 0) {
                                                                                    if (bufferMessaggio[39] == 4) {
                                                                                        Log.d("3", "la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " è in test funz");
                                                                                        Globali.listLampade.get(puntatoreLampada).setStatoTestFunz(1);
                                                                                        Globali.inTestFunzionale += 1;
                                                                                    }
                                                                                } else {
                                                                                    if (bufferMessaggio[39] != 4) {
                                                                                        Log.d("3", "la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " ha finito il test funz");
                                                                                        Globali.listLampade.get(puntatoreLampada).setStatoTestFunz(0);
                                                                                        Globali.inTestFunzionale -= 1;
                                                                                    }
                                                                                }
                                                                                Globali.listLampade.get(puntatoreLampada).setRisultatoTestFunzionale(bufferMessaggio[40]);

                                                                                // Totals are recounted once per poll cycle, when the
                                                                                // reply is from the last lamp in the list. Example:
                                                                                // three lamps with results PASS, FAIL and NA give Ok
                                                                                // 1, Ko 1 and Na 1.
                                                                                if (puntatoreLampada >= Globali.listLampade.size() - 1) {
                                                                                    //conta le lampade cn risultato aut ok e ko
                                                                                    numAutKoLocal = 0;
                                                                                    numAutNaLocal = 0;
                                                                                    numAutOkLocal = 0;
                                                                                    numFunzOkLocal = 0;
                                                                                    numFunzKoLocal = 0;
                                                                                    numFunzNaLocal = 0;
                                                                                    for (lampada tmp : Globali.listLampade) {
                                                                                        if (tmp.getRisultatoTestAutonomia() == Globali.FAIL) {
                                                                                            //conta quelle in 0
                                                                                            numAutKoLocal += 1;
                                                                                        } else if (tmp.getRisultatoTestAutonomia() == Globali.PASS) {
                                                                                            //conta quelle in 1
                                                                                            numAutOkLocal += 1;
                                                                                        } else
                                                                                            //conta quelle in lettura
                                                                                            numAutNaLocal += 1;

                                                                                        if (tmp.getRisultatoTestFunzionale() == Globali.FAIL) {
                                                                                            //conta quelle in 0
                                                                                            numFunzKoLocal += 1;
                                                                                        } else if (tmp.getRisultatoTestFunzionale() == Globali.PASS) {
                                                                                            //conta quelle in 1
                                                                                            numFunzOkLocal += 1;
                                                                                        } else
                                                                                            //conta quelle in lettura
                                                                                            numFunzNaLocal += 1;
                                                                                    }
                                                                                    // Every lamp is written back to the database only
                                                                                    // when at least one of the six totals differs from
                                                                                    // the previous cycle. Unchanged totals cost no
                                                                                    // database writes.
                                                                                    if (((Globali.numAutNa != numAutNaLocal) || (Globali.numAutKo != numAutKoLocal)
                                                                                            || (Globali.numAutOk != numAutOkLocal)) || ((Globali.numFunzNa != numFunzNaLocal) || (Globali.numFunzKo != numFunzKoLocal)
                                                                                            || (Globali.numFunzOk != numFunzOkLocal))) {
                                                                                        for (lampada tmp : Globali.listLampade) {
                                                                                            lampade.updateLampada(Globali.db, tmp.getId(), tmp.getSerial(), Globali.Impianto.ident, tmp.getDescrizione(), tmp.getRisultatoTestFunzionale(), tmp.getRisultatoTestAutonomia(), 1, tmp.getEmergenza());
                                                                                        }
                                                                                    }
                                                                                    // The Globali totals are replaced after the
                                                                                    // comparison above, so the next cycle compares
                                                                                    // against these values.
                                                                                    Globali.numAutNa = numAutNaLocal;
                                                                                    Globali.numAutKo = numAutKoLocal;
                                                                                    Globali.numAutOk = numAutOkLocal;
                                                                                    Globali.numFunzNa = numFunzNaLocal;
                                                                                    Globali.numFunzKo = numFunzKoLocal;
                                                                                    Globali.numFunzOk = numFunzOkLocal;
                                                                                }
                                                                                Log.d(serial, "La lampada " + serial_num_rcv + " ha risposto correttamente");

                                                                                // Byte 12 of the poll reply decides the next step. A
                                                                                // nonzero value moves the pointer on, with
                                                                                // wrap-around: with 3 lamps, index 2 goes back to 0.
                                                                                if (bufferMessaggio[12] != 0) {
                                                                                    //lampada inizializzata: si passa alla successiva
                                                                                    if (puntatoreLampada + 1 < Globali.listLampade.size()) {
                                                                                        puntatoreLampada += 1;
                                                                                    } else
                                                                                        puntatoreLampada = 0;

                                                                                    START_TIME = 100;
                                                                                    RETRY_TIME = 2000;
                                                                                }else{
                                                                                    // The setup frame must carry the serial bytes
                                                                                    // exactly as received. sn is therefore overwritten
                                                                                    // with the raw BCD bytes, replacing the decimal
                                                                                    // values computed earlier, and aut_nom takes byte
                                                                                    // 26. The pointer is not advanced, so after the
                                                                                    // setup frame the same lamp is polled again.
                                                                                    sn[0] = bufferMessaggio[7];
                                                                                    sn[1] = bufferMessaggio[8];
                                                                                    sn[2] = bufferMessaggio[9];
                                                                                    sn[3] = bufferMessaggio[10];
                                                                                    aut_nom = bufferMessaggio[26];
                                                                                    // Switching to SETUP_LAMP makes the next tick, 1 s
                                                                                    // later, send a single setup frame and return to
                                                                                    // START.
                                                                                    Globali.StatoSpy = Globali.SETUP_LAMP;
                                                                                    Log.d(serial, "lampada " + serial_num_rcv + " non inizializzata, in setup");
                                                                                    START_TIME = 1000;
                                                                                    RETRY_TIME = 2000;
                                                                                }
                                                                                // A reply counts as an answer, so numMess goes back
                                                                                // to 0 and the next lamp gets four fresh polls. The
                                                                                // timer is restarted with the delays chosen in the
                                                                                // branch above.
                                                                                Globali.numMess = 0;
                                                                                timerRunning = false;
                                                                                if (Globali.myTimer != null)
                                                                                    Globali.myTimer.cancel();
                                                                                Globali.myTimer = new Timer();
                                                                                Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                                                                                timerRunning = true;
                                                                            }
                                                                        }

                                                                        // Resets the buffer once the whole poll reply has
                                                                        // been handled, so the next reply starts at index 0.
                                                                        if (byteLettiMessaggio > (bufferMessaggio[4] + 3)) {
                                                                            Log.d(serial, "crc errato");
                                                                            cont = 0;
                                                                            readChars = 0;
                                                                            bufferMessaggio = new byte[100];
                                                                            byteLettiMessaggio = 0;
                                                                        }
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                        } else {
                                                            // A length byte outside 1 to 98 reaches here; the
                                                            // buffer is dropped so the next chunk is parsed as a
                                                            // new frame.
                                                            cont = 0;
                                                            readChars = 0;
                                                            bufferMessaggio = new byte[100];
                                                            byteLettiMessaggio = 0;
                                                            Log.d(serial, "lunghezza messaggio errata");
                                                        }
                                                    } else {

                                                        // Reached when 94 or more bytes are buffered; they
                                                        // are discarded together.
                                                        cont = 0;
                                                        readChars = 0;
                                                        bufferMessaggio = new byte[100];
                                                        byteLettiMessaggio = 0;
                                                        Log.d(serial, "num byte arrivati errati");
                                                    }

                                                }

                                            }
                                        } else {
                                            Log.d(serial, "errore nell'header del msg ricevuto");
                                            cont = 0;
                                            readChars = 0;
                                            bufferMessaggio = new byte[100];
                                            byteLettiMessaggio = 0;
                                        }
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    Thread.currentThread().interrupt();
                                    break;
                                }
                            }

                            readTimer.cancel();
                            Thread.currentThread().interrupt();
                            break;
                        }
                    }
                }
        ).start();
    }

    // somma dei byte dall'indice 4 fino a pacchetto[4] + 2
    private byte crc(byte[] pacchetto) {
        byte temp = 0;
        for (int cont = 1; cont < pacchetto[4]; cont++) temp += pacchetto[3 + cont];
        return temp;
    }

    /**
     * One timer tick: writes at most one frame, chosen by Globali.StatoSpy, and may change the
     * state and restart the timer. It runs on the timer thread while the reader thread updates the
     * same fields.
     */
    private void sendMsg() throws IOException {
        try {
            // When this fails, the current timer is cancelled, but the switch below still runs
            // with the stream from the previous tick.
            outToServer = new DataOutputStream(Globali.s.getOutputStream());
        } catch (IOException e) {
            e.printStackTrace();
            if (Globali.myTimer != null)
                Globali.myTimer.cancel();
        }

        switch (Globali.StatoSpy) {
            // STOP sends nothing and only restarts the timer at 50 ms then 2.05 s, so ticks keep
            // coming until other code changes the state.
            case Globali.STOP:  //avvio
            {
                if (Globali.myTimer != null)
                    Globali.myTimer.cancel();
                START_TIME = 50;
                RETRY_TIME = 2050;
                timerRunning = false;
                Globali.myTimer = new Timer();
                Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                timerRunning = true;
                break;
            }
            case Globali.START: //stato trasmetti messaggio interroga lampada
            {
                if (Globali.listLampade.size() != 0) {
                    // numMess counts polls to the current lamp. Sends happen at counts 0 to 3,
                    // leaving 1 to 4, and at 4 the next tick gives up on the lamp. A matching
                    // reply resets the count to 0.
                    if (Globali.numMess < 4) { //numero messaggi
                        Globali.numMess++;
                        // Drops any partial reply left over, so the poll answer starts at index 0
                        // of a fresh buffer.
                        cont = 0;
                        readChars = 0;
                        bufferMessaggio = new byte[100];
                        byteLettiMessaggio = 0;


                        // A poll frame has 12 bytes. It carries length byte 8, code 7, address
                        // marker 0xff and four BCD serial bytes, then the checksum at index 11 (8
                        // + 3).
                        byte msg[] = new byte[12];

                        msg[0] = (byte) 0xff;
                        msg[1] = (byte) 0xed;
                        msg[2] = (byte) 0xed;
                        msg[3] = (byte) 0xed;

                        msg[4] = (byte) 8;
                        msg[5] = (byte) 7;

                        msg[6] = (byte) 0xff;
                        int sn_lampada = 0;
                        boolean decimale = true;
                        try {
                            // Integer.parseInt must accept the stored serial. Otherwise no frame
                            // is built for this lamp.
                            sn_lampada = Integer.parseInt(Globali.listLampade.get(puntatoreLampada).getSerial());
                        } catch (NumberFormatException nfe) {
                            decimale = false;
                            Log.w("SERIAL", "la lampada" + Globali.listLampade.get(puntatoreLampada).getSerial() + " non è decimale");
                        }
                        if (decimale) {
                            //seriale decimale in BCD
                            msg[7] = (byte) (sn_lampada / 10000000 * 16 + sn_lampada % 10000000 / 1000000);
                            msg[8] = (byte) (sn_lampada % 1000000 / 100000 * 16 + sn_lampada % 100000 / 10000);
                            msg[9] = (byte) (sn_lampada % 10000 / 1000 * 16 + sn_lampada % 1000 / 100);
                            msg[10] = (byte) (sn_lampada % 100 / 10 * 16 + sn_lampada % 10);

                            // The checksum covers indices 4 to 10, so it must be computed after
                            // the serial bytes are written.
                            msg[11] = crc(msg);

                            Log.d("SERIAL", "interrogo la lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " per " + Globali.numMess + "volta");
                            Log.d(serial, "cancello buffer read 765");

                            try {
                                outToServer.write(msg);
                            } catch (IOException e) {
                                // Try and close the socket, then reopen it
                                e.printStackTrace();
                                try {
                                    // Closing the DataOutputStream closes the socket output it
                                    // wraps before the socket itself is replaced.
                                    outToServer.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                // On a write failure the socket is closed and reopened, and the
                                // next tick is delayed 3.05 s to give the new connection time.
                                // Chiudere outToServer chiude già il socket, che allora non dà più il suo stream.
                                if (!Globali.s.isClosed()) Globali.s.getOutputStream().close();
                                Globali.s.close();
                                // A new socket replaces Globali.s, and later ticks take their
                                // output stream from it.
                                Globali.s = new Socket(Globali.indirizzoGateway, Globali.portaGateway);
                                if (Globali.myTimer != null)
                                    Globali.myTimer.cancel();

                                START_TIME = 3050;
                                RETRY_TIME = 6050;
                                timerRunning = false;
                                Globali.myTimer = new Timer();
                                Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                                timerRunning = true;
                            }
                        } else {
                            // For a non-decimal serial the timer is restarted to fire at once and
                            // then every 6.05 s. numMess was already raised, so after four such
                            // ticks the lamp is given up like a silent one.
                            if (Globali.myTimer != null)
                                Globali.myTimer.cancel();
                            START_TIME = 0;
                            RETRY_TIME = 6050;
                            timerRunning = false;
                            Globali.myTimer = new Timer();
                            Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                            timerRunning = true;
                        }
                    } else {
                        // Four polls went out with no matching reply in between.
                        Log.d("SERIAL", "La lampada " + Globali.listLampade.get(puntatoreLampada).getSerial() + " non ha risposto a 4 interr");
                        // Only a lamp that was on the bus is marked off and counted. The counter
                        // is bounded by the list size plus one.
                        if (Globali.listLampade.get(puntatoreLampada).getStatoBus() == 1) {
                            Globali.listLampade.get(puntatoreLampada).setStatoBus(0);
                            if (Globali.numLampsNonRisp < Globali.listLampade.size() + 1)
                                Globali.numLampsNonRisp += 1;

                        }

                        // Resets the count so the next lamp gets four polls. No frame is sent on
                        // this tick; the next tick polls the next lamp.
                        Globali.numMess = 0;

                        if (puntatoreLampada + 1 < Globali.listLampade.size())
                            puntatoreLampada += 1;
                        else
                            puntatoreLampada = 0;
                    }
                } else {
                    // With an empty list the tick sends nothing and leaves the timer period
                    // unchanged.
                    Log.d("SERIAL", "in start, ma nessuna lampada da interrogare");
                }
                break;
            }
            // Sends a fixed 12-byte broadcast frame: code 13, marker 0xfe, zero address and the
            // checksum 0x13 worked out at crc. On a successful write the timer keeps its current
            // period.
            case Globali.MONITOR_BUS: {
                byte msg[] = new byte[12];

                Log.d("SERIAL", "invio monitor bus");
                bufferMessaggio = new byte[100];
                byteLettiMessaggio = 0;

                msg[0] = (byte) 0xff;
                msg[1] = (byte) 0xed;
                msg[2] = (byte) 0xed;
                msg[3] = (byte) 0xed;

                msg[4] = (byte) 8;
                msg[5] = (byte) 13;

                msg[6] = (byte) 0xfe;

                msg[7] = (byte) 0;
                msg[8] = (byte) 0;
                msg[9] = (byte) 0;
                msg[10] = (byte) 0;
                msg[11] = (byte) 0x13;
                try {
                    outToServer.write(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (Globali.myTimer != null)
                        Globali.myTimer.cancel();
                    START_TIME = 50;
                    RETRY_TIME = 2050;
                    timerRunning = false;
                    Globali.myTimer = new Timer();
                    Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                    timerRunning = true;
                }
                break;
            }
            // Discovery has three outcomes. Queued lamps switch the state to INIZIALIZZAZIONE.
            // Otherwise, below four rounds, one discovery frame is sent and replies are awaited.
            // After that the state returns to START.
            case Globali.NEW_AUTOID:
            case Globali.ADD_LAMP:
            {    //inizio inizializzazione

                // Lamps found by the previous round are queued, so discovery stops and
                // initialization begins 50 ms later. numMess is not reset here.
                if (serialNumberTrovati.size() > 0) {
                    Log.d("SERIAL", "in Inizializzazione");
                    bufferMessaggio = new byte[100];
                    byteLettiMessaggio = 0;

                    Globali.StatoSpy = Globali.INIZIALIZZAZIONE;
                    // Lo stato 6 confronta puntatoreLampada con le lampade trovate: riparte da 0,
                    // non dall'indice a cui era arrivata l'interrogazione
                    puntatoreLampada = 0;
                    START_TIME = 50;
                    RETRY_TIME = 2000;
                    timerRunning = false;
                    if (Globali.myTimer != null)
                        Globali.myTimer.cancel();
                    Globali.myTimer = new Timer();
                    Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                    timerRunning = true;
                } else if (Globali.numMess < 4) {
                    bufferMessaggio = new byte[100];
                    byteLettiMessaggio = 0;

                    // A discovery frame has 17 bytes: length byte 13, code 0, broadcast marker
                    // 0xfe and zero address. Byte 11 is 0 for NEW_AUTOID and 1 for ADD_LAMP. The
                    // final byte is the precomputed checksum: 13 + 254 + 150 + 40 = 457, wrapping
                    // to 201 (0xc9), and one more, 202 (0xca), when byte 11 is 1.
                    byte msg[] = new byte[17];
                    msg[0] = (byte) 0xff;
                    msg[1] = (byte) 0xed;
                    msg[2] = (byte) 0xed;
                    msg[3] = (byte) 0xed;

                    msg[6] = (byte) 0xfe;

                    msg[7] = (byte) 0;
                    msg[8] = (byte) 0;
                    msg[9] = (byte) 0;
                    msg[10] = (byte) 0;

                    msg[4] = 13;
                    msg[5] = 0;
                    if (Globali.StatoSpy == Globali.NEW_AUTOID) {
                        Log.d("SERIAL", "invio New Autoid");
                        msg[11] = 0x00;
                        msg[16] = (byte) 0xc9;
                    } else {
                        Log.d("SERIAL", "invio Add Lamp");
                        msg[11] = 0x01;
                        msg[16] = (byte) 0xca;
                    }
                    msg[12] = 0x00;
                    msg[13] = (byte) 0x96;
                    msg[14] = 0x00;
                    msg[15] = 0x28;

                    try {
                        outToServer.write(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (Globali.myTimer != null)
                            Globali.myTimer.cancel();
                        START_TIME = 50;
                        RETRY_TIME = 2000;
                        timerRunning = false;
                        Globali.myTimer = new Timer();
                        Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                        timerRunning = true;
                    }
                    // This reschedule runs after the write in every case, even after a failed one.
                    // The next tick therefore comes 10.05 s later, leaving time for autoid replies
                    // to fill serialNumberTrovati.
                    if (Globali.myTimer != null)
                        Globali.myTimer.cancel();
                    START_TIME = 10050;
                    RETRY_TIME = 10050;
                    timerRunning = false;
                    Globali.myTimer = new Timer();
                    Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                    timerRunning = true;
                    Globali.numMess++;
                } else {
                    // After four discovery rounds with nothing queued, polling resumes 500 ms
                    // later, then every 2 s.
                    Globali.StatoSpy = Globali.START;
                    Log.d("SERIAL", "in start");
                    Globali.numMess = 0;

                    START_TIME = 500;
                    RETRY_TIME = 2000;
                    timerRunning = false;
                    if (Globali.myTimer != null)
                        Globali.myTimer.cancel();
                    Globali.myTimer = new Timer();
                    Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                    timerRunning = true;

                }
                break;
            }
            case Globali.BROAD_MESSAGE:
            // A command is sent up to four times, 2 s apart, then the state returns to START and
            // Globali.message is cleared. No reply is awaited.
            case Globali.UNI_MESSAGE: //trasmetti comando broadcast (5) o alla singola lampada (7)
            {
                if (Globali.numMess < 4) {

                    byte msg[] = new byte[12];
                    // Each case sets the frame size and then the length byte as size minus 4. It
                    // also sets the code in byte 5 and payload from byte 11. Example:
                    // START_TEST_AUT uses 13 bytes, length 9 and code 14.
                    switch (Globali.message) {
                        case Globali.START_TEST_AUT: {

                            Log.d("SERIAL", "invio start aut");
                            msg = new byte[13];
                            msg[5] = (byte) 14;
                            msg[4] = (byte) 9;
                            msg[11] = (byte) 2;
                            msg[12] = (byte) 23;
                            break;
                        }

                        case Globali.STOP_TEST_AUT: {

                            Log.d("SERIAL", "invio stop aut");
                            msg = new byte[13];
                            msg[5] = (byte) 5;
                            msg[4] = (byte) 9;
                            msg[11] = (byte) 2;
                            msg[12] = (byte) 14;
                            break;
                        }
                        case Globali.START_TEST_FUN: {

                            Log.d("SERIAL", "invio start fun");
                            msg = new byte[13];
                            msg[5] = (byte) 14;
                            msg[4] = (byte) 9;
                            msg[11] = (byte) 1;
                            msg[12] = (byte) 22;
                            break;
                        }
                        case Globali.STOP_TEST_FUN: {

                            Log.d("SERIAL", "invio stop fun");
                            msg = new byte[13];
                            msg[5] = (byte) 5;
                            msg[4] = (byte) 9;
                            msg[11] = (byte) 1;
                            msg[12] = (byte) 13;
                            break;
                        }

                        case Globali.START_REST: {

                            Log.d("SERIAL", "invio start rest");
                            msg = new byte[14];
                            msg[5] = (byte) 6;
                            msg[4] = (byte) 10;
                            msg[11] = (byte) 1;
                            msg[12] = (byte) 0;
                            msg[13] = (byte) 15;
                            break;
                        }
                        case Globali.STOP_REST: {

                            Log.d("SERIAL", "invio stop rest");
                            msg = new byte[14];
                            msg[5] = (byte) 6;
                            msg[4] = (byte) 10;
                            msg[11] = (byte) 0;
                            msg[12] = (byte) 0;
                            msg[13] = (byte) 14;
                            break;
                        }
                        case Globali.START_DETECT: {

                            Log.d("SERIAL", "invio start detect");
                            msg = new byte[14];
                            msg[5] = (byte) 6;
                            msg[4] = (byte) 10;
                            msg[11] = (byte) 0;
                            msg[12] = (byte) 1;
                            msg[13] = (byte) 76;
                            break;
                        }
                        case Globali.STOP_DETECT: {

                            Log.d("SERIAL", "invio stop detect");
                            msg = new byte[14];
                            msg[5] = (byte) 6;
                            msg[4] = (byte) 10;
                            msg[11] = (byte) 0;
                            msg[12] = (byte) 0;
                            msg[13] = (byte) 75;
                            break;
                        }
                        case Globali.START_ONOFF: {

                            Log.d("SERIAL", "invio start on off");
                            msg = new byte[18];
                            msg[5] = (byte) 15;
                            msg[4] = (byte) 14;
                            msg[11] = (byte) 1;
                            msg[12] = (byte) 100;
                            msg[13] = (byte) 0;
                            msg[14] = (byte) 0;
                            msg[15] = (byte) 0;
                            msg[16] = (byte) 0;
                            msg[17] = (byte) 128;
                            break;
                        }
                        case Globali.STOP_ONFF: {

                            Log.d("SERIAL", "invio stop on off");
                            msg = new byte[18];
                            msg[5] = (byte) 15;
                            msg[4] = (byte) 14;
                            msg[11] = (byte) 0;
                            msg[12] = (byte) 100;
                            msg[13] = (byte) 0;
                            msg[14] = (byte) 0;
                            msg[15] = (byte) 0;
                            msg[16] = (byte) 0;
                            msg[17] = (byte) 127;
                            break;
                        }
                        case Globali.RESET: {

                            Log.d("SERIAL", "invio reset");
                            msg = new byte[13];
                            msg[5] = (byte) 0x0b;
                            msg[4] = (byte) 9;
                            msg[11] = (byte) 0;
                            msg[12] = (byte) 18;
                            break;
                        }

                        case Globali.CANC_ERRORI: {

                            Log.d("SERIAL", "invio cancella errori");
                            msg = new byte[13];
                            msg[5] = (byte) 0x0b;
                            msg[4] = (byte) 9;
                            msg[11] = (byte) 1;
                            msg[12] = (byte) 19;
                            break;
                        }
                    }
                    // Clears any partial reply so the buffer is ready for whatever arrives after
                    // this command.
                    bufferMessaggio = new byte[100];
                    byteLettiMessaggio = 0;

                    msg[0] = (byte) 0xff;
                    msg[1] = (byte) 0xed;
                    msg[2] = (byte) 0xed;
                    msg[3] = (byte) 0xed;

                    // Unicast targets the lamp at index Globali.unicastLamp with the same BCD
                    // serial encoding used for polling. Broadcast uses marker 0xfe and a zero
                    // address.
                    if (Globali.StatoSpy == Globali.UNI_MESSAGE) {
                        int sn_lampada;
                        try {
                            sn_lampada = Integer.parseInt(Globali.listLampade.get(Globali.unicastLamp).getSerial());
                        } catch (NumberFormatException nfe) {
                            // Come nello stato 1: un seriale non decimale non si codifica, non si invia
                            // nulla e al prossimo tick si torna a interrogare
                            Log.w("SERIAL", "la lampada " + Globali.listLampade.get(Globali.unicastLamp).getSerial() + " non è decimale");
                            Globali.numMess = 4;
                            break;
                        }
                        msg[6] = (byte) 0xff;
                        msg[7] = (byte) (sn_lampada / 10000000 * 16 + sn_lampada % 10000000 / 1000000);
                        msg[8] = (byte) (sn_lampada % 1000000 / 100000 * 16 + sn_lampada % 100000 / 10000);
                        msg[9] = (byte) (sn_lampada % 10000 / 1000 * 16 + sn_lampada % 1000 / 100);
                        msg[10] = (byte) (sn_lampada % 100 / 10 * 16 + sn_lampada % 10);

                        Log.d("SERIAL", "mess alla lampada " + msg[7] + msg[8] + msg[9] + msg[10]);
                    } else {
                        msg[6] = (byte) 0xfe;
                        msg[7] = (byte) 0;
                        msg[8] = (byte) 0;
                        msg[9] = (byte) 0;
                        msg[10] = (byte) 0;
                        Log.d("SERIAL", "mess broadcast");
                    }
                    // Index msg[4]+3 is always the last slot: 12 in a 13-byte frame, 13 in a
                    // 14-byte frame, 17 in an 18-byte frame. The sum is taken last so it covers
                    // the address bytes just written.
                    msg[msg[4] + 3] = crc(msg);

                    try {
                        outToServer.write(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (Globali.myTimer != null)
                            Globali.myTimer.cancel();
                        START_TIME = 50;
                        RETRY_TIME = 6050;
                        timerRunning = false;
                        Globali.myTimer = new Timer();
                        Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                        timerRunning = true;
                    }

                    // The send is counted whether or not the write succeeded. The timer is then
                    // restarted at 200 ms, then every 2 s.
                    Globali.numMess++;
                    START_TIME = 200;

                    RETRY_TIME = 2000;
                    timerRunning = false;
                    if (Globali.myTimer != null)
                        Globali.myTimer.cancel();
                    Globali.myTimer = new Timer();
                    Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                    timerRunning = true;
                } else {
                    // On the fifth tick the command is finished and polling resumes from the
                    // current pointer.
                    Globali.numMess = 0;
                    Globali.StatoSpy = Globali.START;
                    Globali.message=0;
                }
                break;
            }
            case Globali.INIZIALIZZAZIONE: //invia il comando di inizializzazione
            {
                // Sends a setup frame to the lamp at the head of the queue. numInit counts the
                // frames: sends at counts 0, 1 and 2 raise it, and at 3 the head is dropped,
                // giving four tries per lamp. A setup acknowledgment removes the head sooner.
                if (serialNumberTrovati.size() > 0) {
                    bufferMessaggio = new byte[100];
                    byteLettiMessaggio = 0;
                    // A setup frame has 16 bytes: length 12, code 2, marker 0xff, then bytes 7 to
                    // 12 copied from the lamp's autoid reply. Bytes 13 and 14 are fixed, and the
                    // checksum at index 15 covers 4 to 14.
                    byte msg[] = new byte[16];
                    msg[0] = (byte) 0xff;
                    msg[1] = (byte) 0xed;
                    msg[2] = (byte) 0xed;
                    msg[3] = (byte) 0xed;
                    msg[4] = (byte) 12;
                    msg[5] = (byte) 2;
                    msg[6] = (byte) 0xff;
                    msg[7] = serialNumberTrovati.get(0).msg[0];
                    msg[8] = serialNumberTrovati.get(0).msg[1];
                    msg[9] = serialNumberTrovati.get(0).msg[2];
                    msg[10] = serialNumberTrovati.get(0).msg[3];
                    msg[11] = serialNumberTrovati.get(0).msg[4];
                    msg[12] = serialNumberTrovati.get(0).msg[5];
                    msg[13] = 1;
                    msg[14] = 24;
                    msg[15] = crc(msg);

                    Log.d("SERIAL", "invio setup a " + msg[7] + " " + msg[8] + " " + msg[9] + " " + msg[10]);
                    try {
                        outToServer.write(msg);
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (Globali.myTimer != null)
                            Globali.myTimer.cancel();
                        START_TIME = 50;
                        RETRY_TIME = 6050;
                        timerRunning = false;
                        Globali.myTimer = new Timer();
                        Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                        timerRunning = true;
                    }

                    //num init= numero di messaggi di inizializzazine mandati alla lampada trovata
                    if (numInit < 3)
                        numInit += 1;
                    else {
                        //se la lampada non risponde dopo 4 retry la scartiamo
                        serialNumberTrovati.remove(0);
                        numInit = 0; // la prossima lampada ha di nuovo i suoi 4 invii
                    }

                    // puntatoreLampada is also the polling index, set to 0 when state 6 begins. With
                    // the pointer at 0 this test is false, and once the list is empty the next tick
                    // leaves through the empty-list branch instead.
                    if (puntatoreLampada > serialNumberTrovati.size()) {
                        Log.d("SERIAL", "finite le lampade da inizializzare");
                        serialNumberTrovati.clear();
                        puntatoreLampada = 0;
                        Globali.StatoSpy = Globali.ADD_LAMP;
                        START_TIME = 100;
                        RETRY_TIME = 6050;
                        timerRunning = false;
                        if (Globali.myTimer != null)
                            Globali.myTimer.cancel();
                        Globali.myTimer = new Timer();
                        Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                        timerRunning = true;

                    } else {
                        // The next setup frame goes out 2 s later. It is addressed to the same
                        // head lamp again or, if that lamp was acknowledged or dropped, to the
                        // next one.
                        Log.d("SERIAL", "prossima lampada da inizializzare");
                        START_TIME = 2000;
                        RETRY_TIME = 2000;
                        timerRunning = false;
                        if (Globali.myTimer != null)
                            Globali.myTimer.cancel();
                        Globali.myTimer = new Timer();
                        Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                        timerRunning = true;
                    }
                } else {
                    // With nothing queued the state goes back to ADD_LAMP, so another discovery
                    // round starts 100 ms later while numMess is below 4.
                    Log.d("SERIAL", "nessuna lampada trovata");
                    //se non è stata trovata nessuna nessuna lampada riprova un'altra volta
                    Globali.StatoSpy = Globali.ADD_LAMP;
                    START_TIME = 100;
                    RETRY_TIME = 6050;
                    timerRunning = false;
                    if (Globali.myTimer != null)
                        Globali.myTimer.cancel();
                    Globali.myTimer = new Timer();
                    Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                    timerRunning = true;
                }
                break;
            }
            // Sends one setup frame to the lamp recorded from a poll reply. It carries the raw
            // serial bytes from sn, byte 11 set to 0, byte 12 set to aut_nom and the same fixed
            // bytes 13 and 14. There is no retry: a failed write is only printed, and polling
            // resumes 500 ms later.
            case Globali.SETUP_LAMP: {
                bufferMessaggio = new byte[100];
                byteLettiMessaggio = 0;
                byte msg[] = new byte[16];
                msg[0] = (byte) 0xff;
                msg[1] = (byte) 0xed;
                msg[2] = (byte) 0xed;
                msg[3] = (byte) 0xed;
                msg[4] = (byte) 12;
                msg[5] = (byte) 2;
                msg[6] = (byte) 0xff;
                msg[7] = sn[0];
                msg[8] = sn[1];
                msg[9] = sn[2];
                msg[10] = sn[3];
                msg[11] = 0;
                msg[12] = aut_nom;
                msg[13] = 1;
                msg[14] = 24;
                msg[15] = crc(msg);

                Log.d("SERIAL", "invio setup a " + sn[0] + " " + sn[1] + " " + sn[2] + " " + sn[3]);
                try {
                    outToServer.write(msg);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Globali.StatoSpy = Globali.START;
                if (Globali.myTimer != null)
                    Globali.myTimer.cancel();
                START_TIME = 500;
                RETRY_TIME = 2000;
                timerRunning = false;
                Globali.myTimer = new Timer();
                Globali.myTimer.scheduleAtFixedRate(new Task(), START_TIME, RETRY_TIME);
                timerRunning = true;
                break;
            }
        }
    }

    /**
     * Timer tick. It sends only when Globali.s is set, but it checks the connection either way.
     * Once Globali.connesso is false it cancels the timer, so ticks stop until a new instance
     * schedules another.
     */
    private class Task extends TimerTask {
        public void run() {
            if (Globali.s != null) {
                try {
                    sendMsg();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Cancelling from inside a task is allowed by java.util.Timer: the current run
            // finishes and no further ticks follow.
            if ((Globali.connesso == false) && (Globali.myTimer != null)) {
                Globali.myTimer.cancel();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on the read watchdog Timer after ten minutes without incoming bytes. It drops the
     * partial frame so old bytes are not joined to the next reply.
     */
    private class resetTimerTask extends TimerTask {
        public void run() {
            cont = 0;
            readChars = 0;
            bufferMessaggio = new byte[100];
            byteLettiMessaggio = 0;
        }
    }

}
