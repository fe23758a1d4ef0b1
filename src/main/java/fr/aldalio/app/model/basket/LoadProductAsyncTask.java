/*
 * Declares an Android AsyncTask taking no parameters, reporting Integer progress and producing no
 * result, with fields for a BasketManager and a BasketLoader.
 */
package fr.aldalio.app.model.basket;

import android.os.AsyncTask;

import fr.aldalio.app.helper.BasketManager;

public class LoadProductAsyncTask extends AsyncTask<Void, Integer, Void>
{
    BasketManager basketmanager;
    BasketLoader basketLoader;

    public LoadProductAsyncTask(BasketManager basket, BasketLoader basketLoader)
    {
    }


    @Override
    protected Void doInBackground(Void... params) {
        return null;
    }

    protected void onPostExecute(String result)
    {

    }

}
