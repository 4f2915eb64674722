/*
 * Builds one checklist of apps per trigger and keeps each trigger's list file matching the ticks.
 * onCreate reads the package list once and wires three buttons, and each button only records its
 * trigger file and puts a fresh adapter over the same package array. Both the row binding and the
 * click handler ask isAuto, which reads the chosen file again on each call, so every checkbox
 * shows what is on disk. Any list click must follow a trigger choice, because the list has no
 * adapter and so no rows until a button is pressed.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

/**
 * The automation screen: after a trigger is chosen, ticking an app of ".AppInfo" adds it to the
 * trigger's list (".autoWifi", ".autoBluetooth" or ".autoGps") and unticking removes it.
 * AutomationReceiver floats the listed apps when the trigger turns on.
 */
public class AutomationHandler extends Activity {

    FunctionsClass functionsClass;

    ListView list;

    /**
     * Package names from ".AppInfo", read once in onCreate; a list position indexes this array
     * both when rows are drawn and when they are clicked.
     */
    String[] appData;
    /** The list file of the chosen trigger, or null before one is chosen. */
    String autoFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_auto);

        functionsClass = new FunctionsClass(getApplicationContext());
        appData = functionsClass.readFileLine(".AppInfo");

        list = findViewById(R.id.list);
        // Each call binds one button to one trigger file, so adding a trigger takes only a button
        // id and a file name here.
        chooseTrigger(R.id.wifi, ".autoWifi");
        chooseTrigger(R.id.bluetooth, ".autoBluetooth");
        chooseTrigger(R.id.gps, ".autoGps");

        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows exist only after a trigger button has set an adapter, so autoFile is
                // already set here. A listed app is dropped with every copy of its line, and any
                // other app is appended; the checkbox is then set from the file again rather than
                // simply flipped.
                if (isAuto(appData[position])) {
                    functionsClass.removeLine(autoFile, appData[position]);
                } else {
                    functionsClass.saveFileAppendLine(autoFile, appData[position]);
                }
                ((CheckBox) view.findViewById(R.id.autoChoice)).setChecked(isAuto(appData[position]));
            }
        });
    }

    void chooseTrigger(int button, final String triggerFile) {
        ((Button) findViewById(button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored before the adapter is built, because getView and isAuto read autoFile
                // each time they run.
                autoFile = triggerFile;
                // A new adapter on each press redraws every row against the new file, so moving
                // from Wifi to GPS shows the GPS ticks at once.
                list.setAdapter(new ArrayAdapter<String>(AutomationHandler.this, R.layout.auto_item_card_list, appData) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        // A recycled row is reused as it is, which is safe because icon, name and
                        // tick are all set again for the new position below.
                        if (convertView == null) {
                            convertView = getLayoutInflater().inflate(R.layout.auto_item_card_list, parent, false);
                        }
                        ((ImageView) convertView.findViewById(R.id.icon)).setImageDrawable(functionsClass.appIcon(appData[position]));
                        ((TextView) convertView.findViewById(R.id.desc)).setText(functionsClass.appName(appData[position]));
                        ((CheckBox) convertView.findViewById(R.id.autoChoice)).setChecked(isAuto(appData[position]));
                        return convertView;
                    }
                });
            }
        });
    }

    boolean isAuto(String pack) {
        // Matches whole lines exactly; the file is read again on every call, so each visible row
        // costs one read.
        return Arrays.asList(functionsClass.readFileLine(autoFile)).contains(pack);
    }
}
