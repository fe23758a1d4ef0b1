/*
 * Container fragment for the stores screen: it inflates a layout holding the fl_magasins frame
 * and, once its view exists, places the store list fragment in that frame. setView looks for a
 * list fragment already registered under the tag "magasinsListFrag" and attaches it again if
 * found. It creates a new one only when none is found, so the frame never holds two list fragments
 * under that tag. onCreate takes the fragment manager and must run before onViewCreated calls
 * setView.
 */
package fr.aldalio.app.controller.magasins;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.aldalio.app.R;

public class MagasinsFragment extends Fragment implements View.OnClickListener {
    //Objects
    private Fragment currentFrag;
    /**
     * Comes from getFragmentManager, so it is the manager this fragment belongs to, not a child
     * manager. The list fragment is registered there.
     */
    private FragmentManager manager;

    //______________________________________________________________________________________________________________________________
    public static MagasinsFragment newInstance() {
        return new MagasinsFragment();
    }
    //______________________________________________________________________________________________________________________________


    //______________________________________________________________________________________________________________________________
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        manager = getFragmentManager();
    }
    //______________________________________________________________________________________________________________________________


    //______________________________________________________________________________________________________________________________
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_magasins, container, false);
    }
    //______________________________________________________________________________________________________________________________


    //______________________________________________________________________________________________________________________________
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setView();

    }
    //______________________________________________________________________________________________________________________________


    //______________________________________________________________________________________________________________________________
    @Override
    public void onClick(View v) {

    }
    //______________________________________________________________________________________________________________________________



    //Private Methods
    //______________________________________________________________________________________________________________________________
    private void setView() {
        // Detach, add and attach are queued in one transaction and applied together on commit.
        FragmentTransaction t = manager.beginTransaction();
        // currentFrag is null on the first call of each instance, so nothing is detached then.
        if (currentFrag != null) {
            t.detach(currentFrag);
        }

        Fragment frag = manager.findFragmentByTag("magasinsListFrag");

        // No fragment with this tag yet: create one and add it to fl_magasins under the tag, so
        // the next lookup finds it.
        if (frag == null) {
            frag = new MagasinsListFragment();
            t.add(R.id.fl_magasins, frag, "magasinsListFrag");
        }
        else {
            t.attach(frag);
        }


        currentFrag = frag;

        // commit only schedules the transaction. The list fragment is added or attached
        // afterwards, not before setView returns.
        t.commit();
    }
    //______________________________________________________________________________________________________________________________

}
