/*
 * Shows live readings from a paired Bluetooth weighing scale, judges when a reading has settled,
 * and lets the user log, share and clear readings. The connection switch drives the flow: turning
 * it on lists bonded devices, picking one connects on a worker thread, then the UI thread opens
 * the input stream and beginBluetoothComms starts a reader thread. The reader parses numbers from
 * the byte stream, counts equal readings in stability and posts display updates through handler.
 * pauseThread is the shared stop flag that closeBTConnxn raises and beginBluetoothComms clears.
 */
package com.teldarel.weighingbt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.material.snackbar.Snackbar;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class MainActivity extends AppCompatActivity  {

    public TextView weight;
    public TextView logWindow;
    public TextView statusView;
    public Handler handler;

    private BluetoothAdapter bluetooth;
    /**
     * True once the adapter is known to be enabled, set by checkBTAdapterOn or by the enable
     * prompt's result; connecting is refused while it is false.
     */
    public boolean blueToothAdapterStatus = Boolean.FALSE;
    private BluetoothDevice remoteBlueToothDevice;
    /**
     * Request code matched in onActivityResult to pick out the answer to the enable-Bluetooth
     * prompt.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private BluetoothSocket bluetoothsocketCxn;
    private InputStream btStream;
    /**
     * Set on the UI thread once the input stream is open and cleared by closeBTConnxn; the switch
     * listener closes a link only while it is true.
     */
    private boolean bluetoothConnxnDone = Boolean.FALSE;

    /**
     * Stop flag checked in every loop condition of the reader thread; volatile so a write from the
     * UI thread is seen there.
     */
    volatile boolean pauseThread;
    public Thread bluetoothIPThread;

    /**
     * Reset to 0 on each connect and each batch of buffered bytes.
     */
    public int unresponsive = 0;
    /**
     * False until the first reading is parsed, so that reading is taken as a change rather than
     * compared with currentstablevalue's default of 0.
     */
    public boolean stablevalueset = Boolean.FALSE;
    public int currentstablevalue;
    /**
     * Count of consecutive readings equal to currentstablevalue, capped at 10; a different reading
     * resets it to 0, and the log button acts only at exactly 10.
     */
    public int stability = 0;
    /**
     * Set to 1 after the settled weight is spoken and back to 0 when the reading changes, so each
     * settled value is spoken at most once.
     */
    public int readout = 0;
    public Switch connectionStateSwitch;
    /**
     * Unit suffix appended by updateWeight, so both the displayed and the logged weight text carry
     * it.
     */
    public String unitString;

    private  static final  String TAG = "Weighing.BT";
    SQLiteDatabase weightDatabase;
    logDBHelper weightDbHelper;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Initializes Bluetooth adapter.
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        unitString = getString(R.string.unit);

        // Same file as logDBHelper's, so both handles refer to one database.
        weightDatabase = openOrCreateDatabase(logDBHelper.DATABASE_NAME,MODE_PRIVATE,null);
        weightDbHelper = new logDBHelper(this);

        weight = findViewById(R.id.weightText);

        // Created on the UI thread, so Runnables posted from the connect and reader threads run
        // there.
        handler = new Handler();

        logWindow = findViewById(R.id.logText);
        logWindow.setMovementMethod(new ScrollingMovementMethod());

        logWindow.setText("");

        // text to speech
        ttsObj = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    ttsObj.setLanguage(Locale.ENGLISH);
                } else
                    Toast.makeText(getApplicationContext(), "Speech Error", Toast.LENGTH_SHORT).show();
            }
        });

        connectionStateSwitch = findViewById(R.id.connectionState);
        // Turning on pauses the reader and, with Bluetooth enabled, drops any live link before
        // offering the device list; turning off pauses and closes a live link, and a failed close
        // flips the switch back on.
        connectionStateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    pauseThread = Boolean.TRUE;
                    if (blueToothAdapterStatus == Boolean.TRUE) {
                        if (bluetoothConnxnDone == Boolean.TRUE) {
                            try {
                                closeBTConnxn();
                            } catch (IOException ex) {
                                msgUsr("Error Closing Connection");
                            }
                        }
                        findAndConnectToRemoteBTDevice();
                    } else {
                        msgUsr("Please Enable Bluetooth");
                        switchOFF();
                    }
                }
                else {
                    pauseThread=Boolean.TRUE;
                    if(bluetoothConnxnDone==Boolean.TRUE) {
                        try {
                            closeBTConnxn();
                            connectionStateSwitch.setChecked(Boolean.FALSE);
                        } catch (IOException ex) {
                            msgUsr("Error Closing Connection");
                            switchON();
                        }
                    }
                }
            }
        });

        final Button logButton = findViewById(R.id.logButton);
        logButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logs only a settled reading: stability reaches 10 after eleven equal readings in
                // a row, as the first sets the reference and the next ten count up.
                if (stability == 10) {
                    Date c = Calendar.getInstance().getTime();
                    // getDateValue reads these exact formats by fixed character positions, such as
                    // 25/12/2023 and 14:05, so changing them changes the sort value.
                    SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");
                    String formattedDate = df.format(c);

                    SimpleDateFormat tf = new SimpleDateFormat("HH:mm");
                    String formattedTime = tf.format(c);

                    // The displayed text, unit suffix included, is what gets stored as the weight.
                    String formattedWeight = weight.getText().toString();

                    WeightCaptureInstance newweightCapture = new WeightCaptureInstance(formattedDate,formattedTime,formattedWeight);
                    // Stored first, then echoed to the on-screen log; composeDisplayString
                    // supplies the trailing newline.
                    weightDbHelper.addWeightCaptureInstanceToLog(newweightCapture);
                    addToLogWindow(newweightCapture.composeDisplayString());
                }
            }
        });

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        mAdView = findViewById(R.id.adView);
        // Loads the banner into the layout's AdView; the initialization callback above takes no
        // action.
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    public void msgUsr(String message) {
        Snackbar.make(weight, message, Snackbar.LENGTH_LONG).setAction("Action", null).show();
    }

    /**
     * setChecked fires the switch listener in onCreate only when the state actually changes, so
     * switchON and switchOFF can rerun its connect or close logic, and a call with the current
     * state does nothing.
     */
    public void switchON() {
        if (connectionStateSwitch!=null) {
            connectionStateSwitch.setChecked(Boolean.TRUE);
        }

    }

    public void switchOFF() {
        if (connectionStateSwitch!=null) {
            connectionStateSwitch.setChecked(Boolean.FALSE);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases what each onCreate makes anew: the speech engine's service connection and both
        // database handles.
        ttsObj.shutdown();
        weightDatabase.close();
        weightDbHelper.close();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so Bluetooth turned off while away is asked to be
        // enabled again.
        checkBTAdapterOn();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The saved "speech" choice in MySharedPref, off by default, sets both the check mark and
        // enableSpeech each time the menu is built.
        MenuItem speechItem = menu.findItem(R.id.speechSelect);
        SharedPreferences pref = getSharedPreferences("MySharedPref", MODE_PRIVATE);
        boolean chk = pref.getBoolean("speech", false);
        speechItem.setChecked(chk);
        enableSpeech = chk;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.clearLogMenuItem:
                // Drops and recreates the table, so every stored row is gone, then empties the
                // on-screen log to match.
                weightDbHelper.clearLog();
                clearLogWindow();
                return true;
            case R.id.shareLogMenuItem:
                // Each entry ends in a newline, so the shared text holds one reading per line in
                // the order the database returns them.
                ArrayList<WeightCaptureInstance> logList = weightDbHelper.getAllWeightCaptureInstanceFromLog();
                String sendString = "";
                for(WeightCaptureInstance logEntry:logList) {
                    sendString += logEntry.composeDisplayString();
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_SUBJECT, "Log File of Weight Values");
                i.putExtra(Intent.EXTRA_TEXT, sendString);
                i.setType("text/plain");
                startActivity(Intent.createChooser(i, "Share Now"));
                return true;

            case R.id.speechSelect:
                SharedPreferences pref = getSharedPreferences("MySharedPref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                // Checkable menu items are not toggled by the system, so the state is flipped
                // here, and commit writes the choice synchronously before returning.
                if (item.isChecked()) {
                    enableSpeech = false;
                    item.setChecked(false);
                    editor.putBoolean("speech",false);
                } else {
                    enableSpeech = true;
                    item.setChecked(true);
                    editor.putBoolean("speech",true);
                }
                editor.commit();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result code leaves blueToothAdapterStatus as it was.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
            blueToothAdapterStatus=Boolean.TRUE;
        }
        if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            blueToothAdapterStatus=Boolean.FALSE;
        }
    }

    /**
     * Re-reads the default adapter; with none, as on a device without Bluetooth, the status stays
     * unchanged, and when it is off the system prompt is shown and answered in onActivityResult.
     */
    private void checkBTAdapterOn() {
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth!=null) {
            if (!bluetooth.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            } else {
                blueToothAdapterStatus=Boolean.TRUE;
            }
        }
    }

    private void findAndConnectToRemoteBTDevice() {
        if (bluetooth==null) {
            msgUsr("Please Enable Bluetooth");
            switchOFF();
        }
        if (blueToothAdapterStatus==Boolean.TRUE) {
            // Only bonded devices are offered and no scan is started; any running discovery is
            // cancelled, as it slows a connection.
            Set<BluetoothDevice> pairedDevices = bluetooth.getBondedDevices();

            bluetooth.cancelDiscovery();

            if(pairedDevices.size()>0){
                // There are paired devices. Get the name and address of each paired devices list
                List<String> listDeviceName = new ArrayList<String>();
                for(BluetoothDevice deviceInPairedDevices:pairedDevices) {
                    if (deviceInPairedDevices != null){
                        listDeviceName.add(deviceInPairedDevices.getName() + " " + deviceInPairedDevices.getAddress());
                    }
                }

                ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_dropdown_item_1line, listDeviceName);
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("Paired Devices");
                // Built from the same set as the labels, so the tapped row's position indexes the
                // matching device.
                final Object[] btArray = pairedDevices.toArray();
                builder.setAdapter(adapter, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        remoteBlueToothDevice = (BluetoothDevice) btArray[which];
                        // openBTConnxn blocks in connect(), so it runs on its own thread, and its
                        // failure is shown on the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    openBTConnxn();
                                } catch (IOException ex) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            msgUsr("Unable to Connect to " + remoteBlueToothDevice.getName() + " : Try Again");
                                            switchOFF();
                                        }
                                    });
                                }
                            }
                        }).start();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            } else {
                // No bonded devices at all: asks the user to pair and turns the switch back off.
                msgUsr("Please pair Weighing Scale");
                switchOFF();
            }
        }
    }

    public void updateWeight(String textString) {
        // Called on the UI thread from posted Runnables; it appends a space and unitString to the
        // parsed text.
        weight.setText(textString + " " + unitString);
    }

    public void addToLogWindow(String textString) {
        // Adds no newline; callers pass text that already ends in one.
        logWindow.append(textString);
    }

    public void clearLogWindow() {
        logWindow.setText("");
    }

    private void openBTConnxn() throws IOException {
        // Runs on the connect worker thread and creates an RFCOMM client socket to the chosen
        // device for a fixed service UUID.
        bluetoothsocketCxn = remoteBlueToothDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // Blocks until the link is up or throws IOException, which the dialog handler reports once
        // the socket is closed.
        try {
            bluetoothsocketCxn.connect();
        } catch (IOException ex) {
            bluetoothsocketCxn.close();
            throw ex;
        }

        // The dialog handler runs this method on its own thread; the rest runs on the UI thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    try {
                        btStream = bluetoothsocketCxn.getInputStream();
                    } catch (IOException ex) {
                        msgUsr("Error Receiving Input");
                        closeBTConnxn();
                    }

                    if(btStream==null){
                        msgUsr("Error Receiving Input");
                        closeBTConnxn();
                    } else {
                        msgUsr( "Connected to " + remoteBlueToothDevice.getName());
                        // Marks the link live so the switch listener knows to close it, and zeroes
                        // unresponsive for the new session.
                        bluetoothConnxnDone =Boolean.TRUE;
                        unresponsive = 0;
                        switchON();
                    }
                    // Reached whether or not the stream opened; beginBluetoothComms then clears
                    // pauseThread and starts a new reader.
                    bluetooth.cancelDiscovery();
                    beginBluetoothComms();
                } catch (IOException ex) {
                    msgUsr("Unable to Connect to " + remoteBlueToothDevice.getName() + " : Try Again");
                    switchOFF();
                }
            }
        });
    }

    private void closeBTConnxn() throws IOException {
        // Raising the flag first makes the reader thread leave its loops at their next check
        // before the stream goes away.
        pauseThread = Boolean.TRUE;
        if(btStream!=null) {
            btStream.close();
        }
        // Needs a socket from an earlier openBTConnxn; callers reach this only while
        // bluetoothConnxnDone is true or from inside openBTConnxn's UI step.
        bluetoothsocketCxn.close();
        msgUsr( "Bluetooth Connection Terminated");
        bluetoothConnxnDone = Boolean.FALSE;
        switchOFF();
    }

    /**
     * Needs btStream to be set, and starts a fresh reader thread on each call; an earlier reader
     * ends on its own once pauseThread is raised, as nothing joins or interrupts it.
     */
    protected void beginBluetoothComms() {

        pauseThread = Boolean.FALSE;
        bluetoothIPThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.currentThread().isInterrupted() && !pauseThread)
                {
                    int bytesAvailable = -1;

                    // Polls until at least 9 bytes are buffered or a stop is asked; an IOException
                    // sets -1 and ends the wait.
                    do {
                        try{
                            bytesAvailable = btStream.available();
                        } catch (IOException ex) {
                            msgUsr("Connection Lost with " + remoteBlueToothDevice.getName());
                            pauseThread = Boolean.TRUE;
                            bytesAvailable = -1;
                        }
                    } while(bytesAvailable < 9 && bytesAvailable >= 0 && !pauseThread);

                    // -1 means the stream failed; when a stop is asked, the inner loop below is
                    // skipped however many bytes are buffered.
                    if(bytesAvailable != -1)
                    {
                        unresponsive = 0;
                        // Works through the buffer while 9 or more bytes are counted as left and
                        // no stop is asked; a read error asks for one.
                        while(bytesAvailable >= 9 && !pauseThread) {
                            try {
                                // One pass reads one number: it skips to the first number
                                // character, then collects the run of number characters that
                                // follows.
                                int incoming = btStream.read();
                                String iStr = "";
                                String xStr;
                                // skip bytes until a digit, '.', '+' or '-' starts the reading
                                while((!(incoming >= 46 && incoming != 47 && incoming <= 57) && incoming != 43 && incoming != 45) && bytesAvailable > 0){
                                    incoming = btStream.read();
                                    bytesAvailable--;
                                }
                                if (bytesAvailable > 0) {
                                    // The first number character opens the text; the next loop
                                    // appends the rest and builds iVal from the digits it reads,
                                    // skipping '.', '+' and '-', so "+12.5" gives text "+12.5" and
                                    // iVal 125, as does "-12.5".
                                    iStr  = String.valueOf((char)incoming);

                                    incoming = btStream.read();
                                    int iVal = 0;
                                    while(((incoming >= 46 && incoming <= 57 && incoming != 47) || incoming == 43 || incoming == 45) && bytesAvailable > 0) {
                                        if(incoming >= 48 && incoming <= 57) {
                                            iVal = iVal * 10 + (incoming - 48);
                                        }
                                        iStr  += String.valueOf((char)incoming);
                                        incoming = btStream.read();
                                        bytesAvailable--;
                                    }
                                    // An unchanged reading counts stability up to 10; once there,
                                    // each further equal reading posts the blue settled colour,
                                    // and speech happens only while readout is 0.
                                    if((iVal == currentstablevalue) && stablevalueset != Boolean.FALSE) {
                                        if (stability < 10) {
                                            stability++;
                                        } else {
                                            handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                weight.setBackgroundColor(Color.rgb(90,200,250));
                                                if(readout == 0 && enableSpeech) {
                                                    ttsObj.speak(weight.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
                                                    readout = 1;
                                                }
                                            }
                                            });
                                        }
                                    } else {
                                        // A changed reading becomes the new reference, restarts
                                        // the count and is shown in green, and readout returns to
                                        // 0 so the next settled value is spoken.
                                        currentstablevalue = iVal;
                                        if (stablevalueset == Boolean.FALSE) {
                                            stablevalueset = Boolean.TRUE;
                                        }
                                        stability = 0;
                                        // xStr is assigned once, so the posted Runnable can
                                        // capture it as effectively final.
                                        xStr = iStr;
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                updateWeight(xStr);
                                                weight.setBackgroundColor(Color.rgb(76,217,100));
                                                readout = 0;
                                            }
                                        });
                                    }
                                }
                            } catch (IOException ex) {
                                msgUsr("Connection Issue with :" + remoteBlueToothDevice.getName() + "  No Input Detected");
                                // A read error stops this reader; only a new beginBluetoothComms
                                // call starts reading again.
                                pauseThread = Boolean.TRUE;
                            }
                        }
                    }
                }
            }
        });
        bluetoothIPThread.start();
    }
    private AdView mAdView;
    TextToSpeech ttsObj;
    /**
     * Read inside the reader's posted Runnable and set from the saved preference and the menu
     * toggle.
     */
    public boolean enableSpeech = false;
    FileOutputStream fOut;
    public boolean isFileOpen = Boolean.FALSE;

}
