/*
 * Process-wide static state shared by the activities, with no locking. It holds StatoSpy, the
 * current state code; message, the pending request code; the lamp list and its counters; the
 * network socket, stream and reader thread; and the database handle and current plant. Activities
 * write these fields and read them back from UI-thread callbacks. The constant groups are code
 * values compared against StatoSpy, message and the test fields.
 */
package it.veldetix.spymobilewifi;

import android.bluetooth.BluetoothAdapter;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedInputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;

public class Globali
{

    public static Class graphClass;

    static final int FAIL = 0;

    static final int PASS = 1;

    static final int NUM_MAX_LAMPS = 50;

    public static serialCommunication serial;

    /**
     * The acquisition screen treats ADD_LAMP, INIZIALIZZAZIONE and NEW_AUTOID as an acquisition in
     * progress, and its stop button sets START.
     */
    public static int StatoSpy;

    static final int START = 1;
    static final int STOP = 0;


/**
 * The reference is final, so callers empty or fill this list in place and never replace it.
 */
public static final ArrayList<lampada> listLampade = new ArrayList<lampada>();

    public static BluetoothAdapter BA;

    static final int NEW_AUTOID=3;
    static final int MONITOR_BUS=2;
    static final int TEST_IN_CORSO=4;
    /**
     * Request code set together with StatoSpy = BROAD_MESSAGE; the error-clear screen stores
     * CANC_ERRORI here.
     */
    public static int message;
    static final int ADD_LAMP=4;
    static final int BROAD_MESSAGE=5;
    static final int UNI_MESSAGE=7;
    static final int INIZIALIZZAZIONE=6;
    static final int START_DETECT=7;
    static final int STOP_DETECT=8;
    static final int SETUP_LAMP=8;
    static final int START_REST=5;
    static final int STOP_REST=6;
    static final int START_ONOFF=9;
    static final int STOP_ONFF=10;
    static final int RESET=11;
    static final int CANC_ERRORI=12;
    /**
     * The acquisition screen shows numLampadeTrovate when it opens and numLampadeInizializzate on
     * every tick; its stop button resets both to zero.
     */
    public static int numLampadeTrovate;
    public static int numLampadeInizializzate;

    public static int unicastLamp=0;

    public static int inTestFunzionale=0;
    public static int inTestAutonomia=0;

    public static int numLampsNonRisp=0;
    public static int numLampsEmer=0;
    public static int numFunzOk=0;
    public static int numFunzKo=0;
    public static int numFunzNa=0;
    public static int numAutOk=0;
    public static int numAutKo=0;
    public static int numAutNa=0;
    public static int numMess=0;

    public static boolean connesso=false;

	public static BufferedInputStream inFromServer=null;

    public static Thread readThread=null;

	public static Impianto Impianto;
	public static SQLiteDatabase db;

    static final int START_TEST_AUT=1;
    static final int START_TEST_FUN=3;
    static final int STOP_TEST_AUT=2;
    static final int STOP_TEST_FUN=4;

    static final int NA=0xFF;
	
	public static Timer myTimer=null;
	public static String nomeRete="";
	public static Socket s=null;
	/**
	 * Indirizzo e porta del gateway: MainActivity li legge dalle preferenze "gateway", con questi
	 * valori se mancano.
	 */
	public static String indirizzoGateway="192.168.1.1";
	public static int portaGateway=8080;
	
	
}
