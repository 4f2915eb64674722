/*
 * Restores category services from the app-private .CatInfo file on a background AsyncTask.
 * onCreate starts the task and finishes the activity straight away. The task reads every line of
 * the file into an array. Each line names a SharedPreferences file, and the "category" value in
 * that file is passed to runUnlimitedCategoryService.
 */
package net.solvevik.floatshort.PRO;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class RecoveryCategory extends Activity{

    FunctionsClass functionsClass;

    String[] appDataCat;
    String category;

    String[] packName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        functionsClass = new FunctionsClass(getApplicationContext());

        // The task runs on its own after the activity finishes on the next line.
        new LoadCategory().execute();

        finish();

    }

    private class LoadCategory extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // A missing .CatInfo file cancels the task before it does any work.
            if(! getFileStreamPath(".CatInfo").exists()){
                this.cancel(true);
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{

                FileInputStream fin;
                DataInputStream myDIS;

                String strLine;

                // The existence check is repeated here, so a missing file also leads to no reads
                // in this method.
                if (getFileStreamPath(".CatInfo").exists()){

                    fin = new FileInputStream(getApplicationContext().getFileStreamPath(".CatInfo"));
                    myDIS = new DataInputStream(fin);

                    int count = functionsClass.countLine(".CatInfo");
                    // The array is sized by countLine, so the read loop relies on seeing no more
                    // lines than were counted; any exception lands in the catch below.
                    appDataCat = new String[count];

                    int i = 0;
                    while ((strLine = myDIS.readLine()) != null) {

                        appDataCat[i] = strLine;
                        i++;

                    }
                    myDIS.close();

                    for(int u = 0; u < count; u++){

                        // Each line is used as a preference file name, and a missing "category"
                        // key falls back to the geeksempire string.
                        SharedPreferences sharedPrefCat = getSharedPreferences(appDataCat[u], MODE_PRIVATE);
                        category = sharedPrefCat.getString("category", getString(R.string.geeksempire));
                        // After the read loop, i holds the number of lines read. With three lines,
                        // every call receives 3 as its second argument.
                        functionsClass.runUnlimitedCategoryService(category, i);

                    }

                }

            }
            catch (Exception e){
                e.printStackTrace();

                finish();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }
    }
}
