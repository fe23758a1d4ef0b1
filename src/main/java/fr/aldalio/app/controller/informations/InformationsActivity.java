/*
 * Builds an information screen whose rows open in-app web pages, a store page, social pages, a
 * support email draft and two other screens, all dispatched from one click handler. setupView
 * fills in the version label and the social labels. It reads like and follower counts from the
 * application object, rounds them to the thousand with roundToThousand, then groups the digits
 * with spaces. Each action that needs the network first checks AldalioHelper.isOnline and, when
 * offline, shows the helper's connection error instead of starting anything.
 */
package fr.aldalio.app.controller.informations;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.controller.accueil.BrandPresentationActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioHelper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

public class InformationsActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setupView runs, because setupView looks up its views in
		// it.
		setContentView(R.layout.activity_informations);

		setTitle(R.string.informations);

		setupView();

        onCreateBackButton();


    }

	@Override
	public void onClick(View view) {
		// Each case matches an id that setupView registers with this activity as listener; a click
		// on any other view matches no case and does nothing.
		switch (view.getId()) {
		case R.id.information_grade_button:
			accessPlayStorePage();
			break;
		case R.id.fl_infos_zing:
            startActivity(new Intent(this, BrandPresentationActivity.class));
			break;
		case R.id.fl_infos_fidelity:
            startActivity(new Intent(this, ProgramFidActivity.class));
			break;
		case R.id.fl_contacts_email_support:
            sendEmailToSupport();
			break;
		case R.id.fl_contacts_fb:
            accessFBPage();
			break;
		case R.id.fl_contacts_twitter:
            accessTwitterAccount();
			break;
		case R.id.fl_contacts_email_sav:
            // This row opens its page through AldalioHelper.showWebsite rather than through the
            // in-app InfosWebViewActivity used by the cases below.
            AldalioHelper.showWebsite(
                    "https://www.shop.example/contacts", this);
        break;
            case R.id.fl_infos_cgv:
                showWebView("https://www.shop.example/cgv", this);
                break;
            case R.id.fl_infos_faq:
                showWebView("https://www.shop.example/faq", this);
                break;
            case R.id.fl_infos_pdp:
                showWebView("http://www.shop.example/vie-privee", this);
                break;
            case R.id.fl_infos_pegi:
                showWebView("https://www.shop.example/pegi", this);
                break;

        }
	}

	/** Gère une page Web */
	private void showWebView(String webViewUrl, Activity activity) {
		if (AldalioHelper.isOnline(getApplicationContext())) {
			// Both extra keys must match the ones InfosWebViewActivity reads in onCreate; every
			// web row shows the same title string.
			Intent intent = new Intent(this, InfosWebViewActivity.class);
			intent.putExtra("urlWebViewKeyURL", webViewUrl);
			intent.putExtra("urlWebViewKeyTitle",
					getString(R.string.infos_webview_title));
			startActivity(intent);
		} else {
			AldalioHelper.showConnectionError(activity);
		}
	}

	/** Gère la récupération des informations de l'application */
	private void setupView() {
        TextView tv = findViewById(R.id.tv_infos_version);
        tv.setText(getApplicationVersion());
        findViewById(R.id.information_grade_button).setOnClickListener(this);
        findViewById(R.id.fl_infos_zing).setOnClickListener(this);
        findViewById(R.id.fl_infos_fidelity).setOnClickListener(this);
		findViewById(R.id.fl_infos_cgv).setOnClickListener(this);
		findViewById(R.id.fl_infos_pdp).setOnClickListener(this);
		findViewById(R.id.fl_infos_pegi).setOnClickListener(this);
        findViewById(R.id.fl_contacts_email_sav).setOnClickListener(this);
        findViewById(R.id.fl_contacts_email_support).setOnClickListener(this);
        findViewById(R.id.fl_contacts_fb).setOnClickListener(this);
        findViewById(R.id.fl_contacts_twitter).setOnClickListener(this);
        findViewById(R.id.fl_infos_faq).setOnClickListener(this);

		TextView tvFb = findViewById(R.id.tv_contacts_fb);
		TextView tvTwitter = findViewById(R.id.tv_contacts_twitter);

		// Each label starts with its not-connected text and keeps it when the count is zero or
		// less; only a positive count replaces it.
		tvFb.setText(R.string.error_credits_fb_not_connected);
		tvTwitter.setText(R.string.error_credits_twitter_not_connected);

		// The counts are read once here from fields on the application object, so later changes to
		// them don't refresh the labels.
		long fbLikes = ((Aldalio) getApplication()).fbLikes;
		int twitterFollowers = ((Aldalio) getApplication()).twitterFollowers;

        // nombre de likes facebook
        if (fbLikes > 0L) {

            // A space groups digits in threes, and with pattern "#,##0.###" a whole number shows
            // no decimal part, so 12000 becomes "12 000".
            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('|');
            symbols.setGroupingSeparator(' ');

            DecimalFormat formatter = new DecimalFormat("#,##0.###", symbols);
            formatter.setGroupingSize(3);

            // Rounding happens on the decimal string before formatting: 12499 likes become
            // "12000", 12500 become "13000", while 850 stays "850".
            BigDecimal bd = new BigDecimal(roundToThousand(Long.toString(fbLikes)));
            String result = formatter.format(bd.doubleValue());

            tvFb.setText("Avec plus de " + result + " fans");
        }

        // nombre de followers twitter
        if (twitterFollowers > 0) {

            DecimalFormatSymbols symbols = new DecimalFormatSymbols();
            symbols.setDecimalSeparator('|');
            symbols.setGroupingSeparator(' ');

            DecimalFormat formatter = new DecimalFormat("#,##0.###", symbols);
            formatter.setGroupingSize(3);

            // The int follower count is turned into text the same way, so it gets the same
            // rounding and formatting as the like count.
            BigDecimal bd = new BigDecimal(roundToThousand(Long.toString(twitterFollowers)));
            String result = formatter.format(bd.doubleValue());

            tvTwitter.setText("Avec plus de " + result + " followers");
        }

	}

    /**
     * Arrondit au millier le plus proche un nombre en string de plus de 3 chiffres
     * Ne rien faire si < à 1000
     **/
    private String roundToThousand(String number) {
        try {
            int tmpTotal;
            int tmpHundred;
            // Strings of three characters or fewer, including the empty string, are returned
            // unchanged.
            if (number.length() > 3) {
                // The last three digits decide the rounding and the rest is the count of
                // thousands; for example "12500" splits into 500 and 12, which becomes 13 and then
                // "13000".
                tmpHundred = Integer.parseInt(number.substring(number.length() - 3, number.length()));
                tmpTotal = Integer.parseInt(number.substring(0, number.length() - 3));
                if (tmpHundred >= 500) {
                    tmpTotal += 1;
                }
                number = tmpTotal + "000";

            }
        } catch (Exception e) {

        }
        // If parsing fails, for instance when the thousands part exceeds the int range, the catch
        // leaves number as received, so the caller shows it unrounded.
        return number;
    }

	/** Gère la version de l'application */
	private String getApplicationVersion() {

		// If the package lookup fails, an empty string is returned and the version label is blank.
		String version = "";
		try {
			version = "Version "
					+ getPackageManager()
							.getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	/** Gère la page Google play */
	private void accessPlayStorePage() {
		// The market scheme hands the link to the store app; the online check comes first, so an
		// offline user gets the connection error instead.
		if (AldalioHelper.isOnline(getApplicationContext())) {
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			browseIntent.setData(Uri.parse("market://details?id=com.example.shopapp&hl=fr_FR"));
			startActivity(browseIntent);
		} else {
			AldalioHelper.showConnectionError(this);
		}
	}

	/** Gère le site Web */
	private void accessWebSite(Activity activity) {
		if (AldalioHelper.isOnline(getApplicationContext())) {
			Intent browseIntent = new Intent(Intent.ACTION_VIEW);
			browseIntent.setData(Uri.parse("https://www.shop.example"));
			startActivity(browseIntent);
		} else {
			AldalioHelper.showConnectionError(activity);
		}
	}

	/** Gère le compte Facebook */
	private void accessFBPage() {
		if (AldalioHelper.isOnline(getApplicationContext())) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			try {
				// getPackageInfo throws NameNotFoundException when the Facebook app isn't
				// installed, so the catch picks a web address instead of the app's own scheme.
				getPackageManager().getPackageInfo(
						"com.facebook.katana", 0);
				browserIntent.setData(Uri
						.parse("fb://page/000000000000"));
			} catch (PackageManager.NameNotFoundException e) {
				// Tablets get the desktop site and other devices get the touch site.
				if (AldalioHelper.isTablet(getApplicationContext())) {
					browserIntent.setData(Uri
							.parse("https://www.facebook.com/ExampleShop"));
				} else {
					browserIntent.setData(Uri
							.parse("https://touch.facebook.com/ExampleShop"));
				}
			}
			startActivity(browserIntent);
		} else {
			AldalioHelper.showConnectionError(this);
		}
	}

	/** Gère le compte Twitter */
	private void accessTwitterAccount() {
		if (AldalioHelper.isOnline(getApplicationContext())) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			try {
				// This uses the same installed-app probe as accessFBPage and falls back to the
				// desktop or mobile Twitter site.
				getPackageManager().getPackageInfo(
						"com.twitter.android", 0);
				browserIntent.setData(Uri
						.parse("twitter://user?screen_name=ExampleShop"));
			} catch (PackageManager.NameNotFoundException e) {
				if (AldalioHelper.isTablet(getApplicationContext())) {
					browserIntent.setData(Uri
							.parse("https://www.twitter.com/ExampleShop"));
				} else {
					browserIntent.setData(Uri
							.parse("https://mobile.twitter.com/ExampleShop"));
				}
			}
			startActivity(browserIntent);
		} else {
			AldalioHelper.showConnectionError(this);
		}
	}

	/** Gère l'envoi d'un email au support */
	private void sendEmailToSupport() {
		if (AldalioHelper.isOnline(getApplicationContext())) {
			// ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the body is
			// prefilled with device details.
			Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
					"mailto", "appsupport@shop.example", null));
			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					"[Shop - Android] Support");
			emailIntent.putExtra(Intent.EXTRA_TEXT, getUserInfosForEmail());
			startActivity(Intent.createChooser(emailIntent,
					"Envoyer un email"));
		} else {
			AldalioHelper.showConnectionError(this);
		}
	}

	/** Récupère la version de l'application et l'appareil pour l'email */
	private String getUserInfosForEmail() {
		// Four leading newlines leave room above the details for the user's message. The version
		// line is dropped if the lookup fails, while the model and SDK level are always appended.
		String tmp = "\n\n\n\n";
		try {
			tmp = "\n\n\n\nVersion : "
					+ getPackageManager().getPackageInfo(getPackageName(), 0).versionName
					+ "\n";
		} catch (PackageManager.NameNotFoundException e) {
		}
		return tmp + android.os.Build.MODEL + " - " + android.os.Build.VERSION.SDK_INT;
	}
}
