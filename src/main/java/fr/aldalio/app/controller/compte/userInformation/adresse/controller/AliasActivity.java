/*
 * Shows a list of address aliases and returns the one the user picks to the calling activity. The
 * list comes from AddressAlias.generateAliases() and is shared by the adapter and the click
 * handler, which reads entries by position. Picking an entry with an empty image name first opens
 * a dialog for a typed title; any other entry is returned as is. Both paths play a 500 ms
 * animation on the row's check icon, and only the animation's end sets RESULT_OK with the alias
 * under the "alias" extra and finishes.
 */
package fr.aldalio.app.controller.compte.userInformation.adresse.controller;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.compte.userInformation.adresse.Utils;
import fr.aldalio.app.controller.compte.userInformation.adresse.View.AliasAdapter;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.model.account.AddressAlias;

import java.util.ArrayList;

public class AliasActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity {

    /**
     * Backing list for both the adapter and the click handler, so a click position indexes
     * straight into it.
     */
    private ArrayList<AddressAlias> mData;
    /**
     * Built once in onCreate over mData.
     */
    private AliasAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_adresse_alias);
        setTitle(getString(R.string.alias));
        onCreateBackButton();

        // Filled before the adapter is built, so the rows match the entries read later by
        // position.
        mData = AddressAlias.generateAliases();
        mAdapter = new AliasAdapter(mData, getApplicationContext());

        final ListView listView = (ListView)findViewById(R.id.activity_alias);
        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // An empty image name marks the entry whose title the user types in; every other
                // entry is returned unchanged.
                if (mData.get(position).getImageName().equals("")) {

                    // The dialog holds only a text field and a confirm button; its title bar is
                    // removed before the content is set.
                    final Dialog dialog_ca = new Dialog(AliasActivity.this);
                    dialog_ca.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog_ca.setContentView(R.layout.modal_custom_alias);
                    final EditText custom_alias = (EditText) dialog_ca.findViewById(R.id.custom_alias);
                    final Button valider = (Button) dialog_ca.findViewById(R.id.but_custom_alias_valider);

                    valider.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {


                            // Empty input only closes the dialog: nothing is returned, the list
                            // keeps its listener and another row can be picked.
                            if (custom_alias.getText().toString().equals("")) {
                                dialog_ca.dismiss();
                            } else {
                                dialog_ca.dismiss();
                                // The row view comes from the click, so the animation runs on the
                                // tapped row's own check icon.
                                ImageView icn = (ImageView)view.findViewById(R.id.icncheck);
                                icn.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                                // The icon's measured width is handed to the animation, which is
                                // built for that icon.
                                final int prevWidth = icn.getMeasuredWidth();
                                Utils.ResizeWidthAnimation anim = new Utils.ResizeWidthAnimation(icn, prevWidth);
                                anim.setDuration(500);
                                anim.setAnimationListener(new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationStart(Animation animation) {
                                        // Removing the list's listener as soon as the animation
                                        // starts stops a second tap from starting another
                                        // animation and result during the 500 ms.
                                        listView.setOnItemClickListener(null);
                                    }

                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        Intent returnIntent = new Intent();
                                        final AddressAlias address = mData.get(position);
                                        // The title is written onto the list's own entry, so mData
                                        // also holds the typed title from here on.
                                        address.setTitle(custom_alias.getText().toString());
                                        // The alias travels in the intent as an extra, so
                                        // AddressAlias must be Serializable or Parcelable for this
                                        // putExtra overload.
                                        returnIntent.putExtra("alias", address);
                                        AliasActivity.this.setResult(RESULT_OK,returnIntent);
                                        finish();
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                });
                                icn.startAnimation(anim);
                            }
                        }
                    });

                    dialog_ca.show();

                } else {

                    // Preset alias: the same measuring and animation as the custom path, but
                    // without a dialog.
                    ImageView icn = (ImageView)view.findViewById(R.id.icncheck);
                    icn.measure(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    final int prevWidth = icn.getMeasuredWidth();

                    Utils.ResizeWidthAnimation anim = new Utils.ResizeWidthAnimation(icn, prevWidth);
                    anim.setDuration(500);

                    anim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            listView.setOnItemClickListener(null);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intent returnIntent = new Intent();
                            // The entry is sent as generated, with its title unchanged.
                            returnIntent.putExtra("alias",mData.get(position));
                            AliasActivity.this.setResult(RESULT_OK,returnIntent);
                            finish();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    icn.startAnimation(anim);
                }
            }
        });
    }
}
