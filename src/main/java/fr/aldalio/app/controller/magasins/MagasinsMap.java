package fr.aldalio.app.controller.magasins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import fr.aldalio.app.Aldalio;
import fr.aldalio.app.R;
import fr.aldalio.app.helper.AKPermission;
import fr.aldalio.app.helper.AKPermissionService;
import fr.aldalio.app.helper.Log;
import fr.aldalio.app.helper.AldalioHelper;
import fr.aldalio.app.helper.TraceHelper;
import fr.aldalio.app.model.Magasin;

import java.util.ArrayList;
import java.util.List;

/**
 * Map screen listing the stores from the Application object. It places a marker per store, zooms
 * towards the user or the favourite store, and opens the store detail when an info window is
 * tapped.
 */
public class MagasinsMap extends FragmentActivity
		implements
		GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		GoogleMap.OnInfoWindowClickListener,
		View.OnClickListener,
		OnMapReadyCallback,
		LocationListener {

	/**
	 * Stays true until the markers are first placed in onMapReady. While it is true, onStart does
	 * not refresh the marker icons.
	 */
	private boolean isFirstLaunch = true;

	// marker permettant de stocker les marker correspondant aux magasins
	private List<com.google.android.gms.maps.model.Marker> markers;
	private List<Magasin> magasins;

	// --------------------------------------------------------
	// Ajout liés à la géo-loc
	private GoogleMap mMap;

	/**
	 * Holds the latest fix from onLocationChanged. The zoom paths read the map or the
	 * LocationManager instead.
	 */
	Location mLastLocation;
	Marker mCurrLocationMarker;
	GoogleApiClient mGoogleApiClient;

	/**
	 * Set only once the GoogleApiClient connects. The user-location button does nothing before
	 * then.
	 */
	private boolean userLocObtained = false;

	// //////////////////////////////////////////////////////////
	// //////////////////// Lifecycle ////////////////////////////
	// //////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		setContentView(R.layout.fragment_magasins_map);

		// Obtain the SupportMapFragment and get notified when the map is ready to be used.
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives later in onMapReady, so mMap stays null until then.
		mapFragment.getMapAsync(this);

		// This is the same list object held by the Application, not a separate list.
		magasins = ((Aldalio) getApplication()).magasins;
		markers = new ArrayList<Marker>();

	}

	@SuppressLint ("MissingPermission")
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

		switch (requestCode) {
			// Must match the request code passed in checkLocationPermission.
			case 101:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					// Si on a la permission mais que le GoogleApiClient n'a pas déjà
					// été initialisé (utilisateur vient d'autoriser la permission)
					if (AKPermissionService.Companion.permissionForLocation(MagasinsMap.this) == AKPermission.GRANTED) {
						// onMapReady may already have built a client. The null check keeps this
						// path from building a second one.
						if (mGoogleApiClient == null) {
							buildGoogleApiClient();
						}
						// Safe to call here because this request is only issued from onMapReady,
						// after mMap is set.
						mMap.setMyLocationEnabled(true);
					}
				} else {
					// permission refusée
					Toast.makeText(this, "Permission d'accès aux données de localisation refusée", Toast.LENGTH_LONG).show();
				}
				return;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

		// mise à jour des markers lors du onStart (hors premier lancement)
		if (!isFirstLaunch) {
			updateMap();
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mGoogleApiClient != null) {
			mGoogleApiClient.disconnect();
		}
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
	}

	// //////////////////////////////////////////////////////////
	// ///////////// GooglePlayService callback /////////////////
	// //////////////////////////////////////////////////////////

	@SuppressLint ("MissingPermission")
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		mMap = googleMap;

		// affichage des magasins sur la map
		setMap();
		isFirstLaunch = false;

		setMapInfoWindowListener();

		//  --------------------------------------------------------
		//  géoLoc
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			// From Android M on, location permission is granted at runtime. Below M it is granted
			// at install, so the client is built directly.
			if (AKPermissionService.Companion.permissionForLocation(MagasinsMap.this) == AKPermission.GRANTED) {
				buildGoogleApiClient();
				mMap.setMyLocationEnabled(true);
			} else {
				checkLocationPermission();
			}
		} else {
			buildGoogleApiClient();
			mMap.setMyLocationEnabled(true);
		}

		// Aucun fournisseur de localisation n'a pu être utilisé
		if (!getLocationWithNetwork() && !getLocationWithGPS()) {
			Toast.makeText(this, "Nous n'avons pas accès à votre localisation", Toast.LENGTH_LONG).show();
		}

		mMap.getUiSettings().setZoomControlsEnabled(true);
		mMap.getUiSettings().setRotateGesturesEnabled(false);
	}

	private void setMapInfoWindowListener() {
		mMap.setOnInfoWindowClickListener(this);
	}

	// //////////////////////////////////////////////////////////
	// ///////////////////////// Tools //////////////////////////
	// //////////////////////////////////////////////////////////

	private boolean getLocationWithNetwork() {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context
				.LOCATION_SERVICE);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		if (isNetworkEnabled) {
			// Positionnement de la map sur la localisation conssidéré comme correcte et
			// voisine de l'utilisateur par un appel en dur à son dernier /correct -> au mieux !-/
			// emplacement connu.
			try {
				// Returns true even if no last fix exists. A null location makes zoomOnUser centre
				// on the favourite store instead.
				zoomOnUser(locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER));
				return true;
			} catch (SecurityException e) {
				Log.e("MagasinsMap", e.getLocalizedMessage());
			}
		}
		return false;
	}

	private boolean getLocationWithGPS() {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		LocationManager locationManager = (LocationManager) getApplicationContext().getSystemService(Context
				.LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

		if (isGPSEnabled) {
			// Positionnement de la map sur la localisation conssidéré comme correcte et
			// voisine de l'utilisateur par un appel en dur à son dernier /correct -> au mieux !-/
			// emplacement connu.
			try {
				zoomOnUser(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
				return true;
			} catch (SecurityException e) {
				Log.e("MagasinsMap", e.getLocalizedMessage());
			}
		}
		return false;
	}

	protected synchronized void buildGoogleApiClient() {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.addApi(LocationServices.API)
				.build();
		mGoogleApiClient.connect();
	}

	// //////////////////////////////////////////////////////////
	// ///////////////// LocationListener callback //////////////
	// //////////////////////////////////////////////////////////

	// Appelé suite à une modification du LocationManager
	@Override
	public void onProviderEnabled(String provider) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
	}

	@Override
	public void onProviderDisabled(String provider) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
	}

	// Appelé lors de la récupération d'une nouvelle localisation par le LocationManager
	// Le fournisseur de localisation peut remonter une valeur identique à la dernière
	// connue.
	@Override
	public void onLocationChanged(Location location) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());

		mLastLocation = location;
		if (mCurrLocationMarker != null) {
			mCurrLocationMarker.remove();
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
	}

	// //////////////////////////////////////////////////////////
	// ////////////// GoogleApiClientListener callback //////////
	// //////////////////////////////////////////////////////////

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		userLocObtained = true;
	}

	@Override
	public void onConnectionSuspended(int i) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
	}

	// //////////////////////////////////////////////////////////
	// ////////////////////// Permission //////////////////////
	// //////////////////////////////////////////////////////////

	private void checkLocationPermission() {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		if (AKPermissionService.Companion.permissionForLocation(MagasinsMap.this) != AKPermission.GRANTED) {
			ActivityCompat.requestPermissions(MagasinsMap.this,
					new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					101);
		}
	}

	// //////////////////////////////////////////////////////////
	// /////////////////////// base map //////////////////////////
	// //////////////////////////////////////////////////////////

	private void zoomIfNeeded(Location location) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		if (isFirstLaunch) {

			// Si la localisation a été récupérée et que la liste est viable,
			// on centre la map sur cette position
			if (location != null && magasins.get(0).getDistance() > 0) {
				zoomOnUser(location);
			} else {
				zoom();
			}

			isFirstLaunch = false;
		}
	}

	private void setMap() {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		Magasin magasin;

		// positionnement des markers sur la map
		for (int i = 0; i < magasins.size(); i++) {
			magasin = magasins.get(i);

			// on change le marker de l'ensigne favorite
			if (((Aldalio) getApplication()).magasinPref != null && magasin.getId().equals(((Aldalio)
					getApplication()).magasinPref.getId())) {
				// The title holds the store name. Every later marker-to-store lookup goes through
				// getMagasinByTitle with this title.
				markers.add(mMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_favorite))
						.position(new LatLng(magasin.getLat(), magasin.getLng()))
						.title(magasin.getNom())
						.snippet(magasin.getAdresse1())));
			} else {
				markers.add(mMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_default))
						.position(new LatLng(magasin.getLat(), magasin.getLng()))
						.title(magasin.getNom())
						.snippet(magasin.getAdresse1())));
			}
		}

		// gestion du comportement de la window des markers
		mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				// A new view is inflated on every call, so the favourite colour or a hidden second
				// address line never carries over to another marker. Because this returns a
				// non-null view, getInfoContents is not used.
				View v = getLayoutInflater().inflate(R.layout.map_info_window, null);
				TextView tv_nom = (TextView) v.findViewById(R.id.tv_map_infoW_nom);
				TextView tv_adr1 = (TextView) v.findViewById(R.id.tv_map_infoW_adr1);
				TextView tv_adr2 = (TextView) v.findViewById(R.id.tv_map_infoW_adr2);
				TextView tv_CPVille = (TextView) v.findViewById(R.id.tv_map_infoW_cpVille);

				Magasin magasin = AldalioHelper.getMagasinByTitle(magasins, marker.getTitle());

				// on change la couleur de l'info window de l'ensigne favorite
				if (((Aldalio) getApplication()).magasinPref != null && magasin.getId().equals(((Aldalio)
						getApplication()).magasinPref.getId())) {
					// Opaque ARGB colour for the favourite store's window.
					v.findViewById(R.id.rl_map_infoW).setBackgroundColor(0xFFCB085B);
					((ImageView) v.findViewById(R.id.iv_map_infoW_arrow)).setImageResource(R.drawable
							.aldalio_info_window_arrow_fav);
				}

				// remplissage des champs de la window du marker
				tv_nom.setText(magasin.getNom());
				tv_adr1.setText(magasin.getAdresse1());
				// An empty second address line is hidden rather than left as a blank row.
				if (magasin.getAdresse2().length() > 0) {
					tv_adr2.setText(magasin.getAdresse2());
				} else {
					tv_adr2.setVisibility(View.GONE);
				}
				tv_CPVille.setText(magasin.getCodePostal() + " " + magasin.getVille());

				return v;
			}

			@Override
			public View getInfoContents(Marker marker) {
				return null;
			}
		});
	}

	private void updateMap() {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		Magasin magasinCourant;

		// Only restyles the markers created in setMap. No marker is added or removed here.
		for (Marker marker : markers) {
			magasinCourant = AldalioHelper.getMagasinByTitle(magasins, marker.getTitle());

			// on change le marker de l'ensigne favorite
			if (((Aldalio) getApplication()).magasinPref != null && magasinCourant.getId().equals(((Aldalio) getApplication()).magasinPref.getId())) {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_favorite));
			} else {
				marker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.pinpoint_default));
			}
		}
	}

	// //////////////////////////////////////////////////////////
	// ///////////////////// marker callback ////////////////////
	// //////////////////////////////////////////////////////////

	// rend accessible l'activté de détail du magasin si onmap
	@Override
	public void onInfoWindowClick(Marker marker) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		showMagasinDetail(AldalioHelper.getMagasinByTitle(magasins, marker.getTitle()));
	}

	/**
	 * Permet de lancer l'Activité de detai du magasin
	 *
	 * @param magasin : object Magasin
	 */
	public void showMagasinDetail(Magasin magasin) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		MagasinDetailActivity.startMagasinDetail(magasin, this);
	}

	// //////////////////////////////////////////////////////////
	// //////////////////////// Zoom ////////////////////////////
	// //////////////////////////////////////////////////////////

	// affiche la localisation de l'utilisateur si elle est correcte et élargi à la
	// 10ème ensigne de la liste
	private void zoomOnUser(Location location) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		LatLng latLng;
		int niveauZoom;

		// Without a location the camera centres on the favourite store at zoom 8. With no
		// favourite store it does not move.
		if (location == null) {
			// sans localisation, on centre la map sur l'enseigne préférée
			Magasin magasinPref = ((Aldalio) getApplication()).magasinPref;
			if (magasinPref != null) {
				Location loc = new Location("Aldalio");
				loc.setLatitude(magasinPref.getLat());
				loc.setLongitude(magasinPref.getLng());

				latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
			}
		} else {

			// positionnement de la map sur la localisation, élargi
			// jusqu'à la 10ème enseigne (distance à l'utilisateur)
			if (magasins.size() > 9) {

				// Index 9 is the tenth store. With nine or fewer stores the camera is left where
				// it is.
				latLng = new LatLng(location.getLatitude(), location.getLongitude());
				// The tenth store's distance becomes the circle radius in metres. The circle is
				// hidden and only carries that radius into the zoom formula.
				Circle accuracyCircle = mMap.addCircle(new CircleOptions().center(latLng).radius(magasins.get(9).getDistance())
						.strokeColor(Color.RED));
				accuracyCircle.setVisible(false);

				// Zoom 16 is taken to fit a radius of 400 m, and each doubling of the radius
				// lowers the level by one. Example: 3200 m gives ratio 8, so zoom = 16 - 3 = 13. A
				// radius of 1000 m gives 16 - 1.32 = 14.68.
				double scaleRatio = accuracyCircle.getRadius() / 400.0;
				double zoom = 16.0 - Math.log(scaleRatio) / Math.log(2.0);

				// The cast truncates, so 14.68 becomes 14, a slightly wider view that keeps the
				// tenth store on screen. Radii under 400 m give levels above 16.
				niveauZoom = (int) zoom;

				// suppression du cercle imaginaire puis centrage de la caméra
				// avec le niveau de zoom calculé
				accuracyCircle.remove();
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, niveauZoom));
			}
		}
	}

	// permet d'afficher tous les marker si la position de l'utilisateur
	// n'a pas pu être récupéré ou bien est incorrect.
	private void zoom() {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		// LatLngBounds.Builder.build throws IllegalStateException when nothing was included, hence
		// the size check.
		if (magasins.size() > 0) {
			LatLngBounds.Builder builder = LatLngBounds.builder();
			for (Magasin magasinCourant : magasins) {
				builder.include(new LatLng(magasinCourant.getLat(),
						magasinCourant.getLng()));
			}
			LatLngBounds bounds = builder.build();
			// 100 is the padding in pixels between the outermost markers and the map edge.
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 100);

			mMap.moveCamera(cu);
		}
	}

	// //////////////////////////////////////////////////////////
	// ///////////////////// click listener ////////////////////
	// //////////////////////////////////////////////////////////

	// gestion des clicks
	@Override
	public void onClick(View v) {
		Log.v(TraceHelper.getClass(getClass().getName()), TraceHelper.getMethodName());
		if (v.getId() == R.id.ibtn_magasins_map_user) {
			// si la position de l'utilisateur a pû être récupéré on effectue
			// un zoom sur sa position
			if (userLocObtained) {
				// getMyLocation can still be null here. zoomOnUser then falls back to the
				// favourite store.
				zoomOnUser(mMap.getMyLocation());
			}
		}
	}
}
