/*
 * Restarts a bookmark service for each line of the app-private .WebInfo file, then finishes the
 * activity. It asks FunctionsClass for the line count first and finishes at once when that count
 * is zero. Otherwise it opens the file as a DataInputStream, passes each line read to
 * runUnlimitedBookmarkService, closes the stream and finishes.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class RecoveryBookmarks extends Activity {

    FileInputStream fin;
    DataInputStream myDIS;
    FunctionsClass functionsClass;

    String[] appData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        functionsClass = new FunctionsClass(getApplicationContext());

        // countLine takes the bare file name; zero means there is nothing to restore.
        int count = functionsClass.countLine(".WebInfo");

        if (count == 0){
            finish();
        }
        else {

            try {
                fin = new FileInputStream(getApplicationContext().getFileStreamPath(".WebInfo"));
                myDIS = new DataInputStream(fin);
            } catch (Exception e) {
                e.printStackTrace();
                // If the file cannot be opened, the method returns here without calling finish.
                return;
            }

            for(int j = 1; j <= count; j++) {
                try {
                    String strLine;

                    int i = 0;
                    appData = new String[count];

                    // readLine returns null at end of file, which ends the loop; each line is
                    // stored and also handed to the service starter.
                    while ((strLine = myDIS.readLine()) != null) {

                        appData[i] = strLine;
                        System.out.println(appData[i]);

                        functionsClass.runUnlimitedBookmarkService(appData[i]);

                        i++;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                myDIS.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            finish();
        }

    }
}
