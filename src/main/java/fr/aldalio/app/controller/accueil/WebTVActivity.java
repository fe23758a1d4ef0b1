/*
 * Lists web TV videos and plays them through the app's video player. The list arrives in the
 * intent extra "WebTV" as string maps with "Title", "ImageThumbUrl" and "VideoGet". On first
 * display the first video starts by itself, once per activity instance. Opening a video fetches
 * its "VideoGet" address, reads the Url and Logging elements of the XML reply and starts the
 * player with one URL and its tracking map. When the player returns its position, the next video
 * opens, wrapping to the first, so the list plays on in a loop.
 */
package fr.aldalio.app.controller.accueil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import fr.aldalio.app.R;
import fr.aldalio.app.controller.catalogue.AldalioVideoPlayerActivity;
import fr.aldalio.app.helper.BasicAppCompatActivityNotOnTopHierarchyActivity;
import fr.aldalio.app.helper.AldalioClient;
import fr.aldalio.app.helper.AldalioHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebTVActivity extends BasicAppCompatActivityNotOnTopHierarchyActivity implements AdapterView.OnItemClickListener {

    private List<HashMap<String, String>> videos;
    /**
     * Guards the auto-start in onResume so that coming back from the player or rotating does not
     * replay the first video; it is saved across recreation.
     */
    private boolean autoPlayed;

    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_tv);
        setTitle("Aldalio TV");
        onCreateBackButton();
        // Unchecked cast: each map must carry the keys read by the adapter and by openVideo.
        videos = (List<HashMap<String, String>>) getIntent().getSerializableExtra("WebTV");
        ListView lv = (ListView) findViewById(R.id.lv_web_tv);
        lv.setAdapter(new WebTVAdapter());
        lv.setOnItemClickListener(this);

        if (savedInstanceState != null) {
            autoPlayed = savedInstanceState.getBoolean("autoPlayed");
        } else {
            autoPlayed = false;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        autoPlayed = savedInstanceState.getBoolean("autoPlayed");

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // An empty list never auto-starts. The flag is set before the request, so a second
        // onResume while it is pending does not send another.
        if (videos.size() > 0 && !autoPlayed) {
            autoPlayed = true;
            openVideo(videos.get(0), 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Written before super so the flag is in the bundle the system keeps.
            outState.putBoolean("autoPlayed", autoPlayed);
            super.onSaveInstanceState(outState);
        } catch (Exception e) {
            e.getStackTrace();
        }
    }

    private class WebTVAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return videos.size();
        }

        @Override
        public HashMap<String, String> getItem(int position) {
            return videos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; clicks are resolved by position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(WebTVActivity.this);
            // Rows are recycled, so every call reloads the thumbnail and title into the reused
            // views.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_web_tv, parent, false);
            }
            HashMap<String, String> webTV = getItem(position);
            ImageView iv = (ImageView) convertView.findViewById(R.id.iv_web_tv);
            Ion.with(iv).load(webTV.get("ImageThumbUrl"));

            ((TextView) convertView.findViewById(R.id.tv_web_tv)).setText(webTV.get("Title"));

            return convertView;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openVideo(videos.get(position), position);
    }

    /**
     * position travels to the player and comes back in onActivityResult to pick the next video.
     */
    private void openVideo(HashMap<String, String> video, final int position) {
        AldalioClient.get(video.get("VideoGet"), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String vod = new String(responseBody);
                try {
                    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    XmlPullParser parser = factory.newPullParser();
                    parser.setInput(new ByteArrayInputStream(vod.getBytes()), "UTF-8");
                    List<String> urls = new LinkedList<>();
                    List<HashMap<String, String>> loggingTrackings = new LinkedList<HashMap<String, String>>();
                    // Each pass handles the next start tag. Any tag that is neither Url nor
                    // Logging is stepped into rather than skipped. The loop ends at the first end
                    // tag where a start tag was expected.
                    while (parser.nextTag() == XmlPullParser.START_TAG) {
                        if (parser.getName().equals("Url")) {
                            urls.add(parser.nextText());
                            // nextText normally leaves the parser on the element's end tag, so it
                            // advances only when it did not.
                            if (parser.getEventType() != XmlPullParser.END_TAG) {
                                parser.nextTag(); // Go to </url> tag
                            }
                        } else if (parser.getName().equals("Logging")) {
                            HashMap<String, String> logs = new HashMap<String, String>();
                            while (parser.nextTag() == XmlPullParser.START_TAG) {
                                if (parser.getName().equals("Start")) {
                                    logs.put("Start", parser.nextText());
                                } else if (parser.getName().equals("FirstQuartile")) {
                                    logs.put("FirstQuartile", parser.nextText());
                                } else if (parser.getName().equals("SecondQuartile")) {
                                    logs.put("SecondQuartile", parser.nextText());
                                } else if (parser.getName().equals("ThirdQuartile")) {
                                    logs.put("ThirdQuartile", parser.nextText());
                                } else if (parser.getName().equals("Complete")) {
                                    logs.put("Complete", parser.nextText());
                                } else {
                                    // Unknown children of Logging are read and dropped to stay in
                                    // step; a child with nested elements makes nextText throw,
                                    // which is caught below.
                                    parser.nextText();
                                }
                                if (parser.getEventType() != XmlPullParser.END_TAG) {
                                    parser.nextTag();
                                }
                            }
                            parser.nextTag();
                            loggingTrackings.add(logs);
                        }
                    }
                    // A reply with no Url starts nothing.
                    if (urls.size() > 0) {
                        launchVideo(urls, loggingTrackings, position);
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinish() {
                super.onFinish();
            }

            @Override
            public void onFailure(int s, Header[] header, byte[] errorResponse, Throwable error) {
                // Network or HTTP errors are only printed; the user sees no message.
                error.printStackTrace();
            }

        });
    }

    private void launchVideo(List<String> urls, List<HashMap<String, String>> loggingTrackings, int position) {
        Intent intent = new Intent(WebTVActivity.this, AldalioVideoPlayerActivity.class);
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // When offline no player is started; activeNetwork is read only after this check.
        if (AldalioHelper.isOnline(WebTVActivity.this)) {
            // In Wi-Fi the last URL is used, otherwise the first one
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                intent.putExtra("VideoIntent", urls.get(urls.size() - 1));
                // The tracking map is taken at the same index as the URL, so the response should
                // hold one Logging block per Url, in the same order. Without one, no map is sent.
                if (urls.size() <= loggingTrackings.size()) {
                    intent.putExtra("VideoLogIntent", loggingTrackings.get(urls.size() - 1));
                }
            } else {
                // Off Wi-Fi the first URL and the first tracking map are used, if any map was
                // parsed.
                intent.putExtra("VideoIntent", urls.get(0));
                if (loggingTrackings.size() > 0) {
                    intent.putExtra("VideoLogIntent", loggingTrackings.get(0));
                }
            }
            intent.putExtra("videoType", "webTV");
            intent.putExtra("webTVPosition", position);
            // Request code 12 marks the player's return, which chains to the next video.
            startActivityForResult(intent, 12);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Without result data the chain stops and no further video opens.
        if (data == null) {
            return;
        }

        if (requestCode == 12) {
            int position = data.getIntExtra("webTVPosition", -1);

            if (position != -1) {
                // Example with 3 videos: the player returns position 2, it becomes 3, which is not
                // below 3, so play wraps to video 0. A missing position (-1) stops the chain.
                if (++position >= videos.size()) {
                    position = 0;
                }

                openVideo(videos.get(position), position);
            }
        }
    }
}
