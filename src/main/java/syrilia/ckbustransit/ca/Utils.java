/*
 * Bundles Android helpers for the transit screens with a scraper for a bus-prediction site.
 * GetRouteInfo, GetStopInfo and GetBusInfo each fetch a page through DownloadHtml and cut values
 * out of its HTML by searching for fixed tag text. They return "@"-separated strings or minute
 * arrays that callers pass back in: a route URL feeds GetStopInfo, and the stop values it yields
 * feed GetBusInfo. The context is static, so every instance and the shared input filter use
 * whichever context was set last. Spinner dialogs come from StartProgress, closed by StopProgress
 * with the same message, or from WaitProgress, which closes itself after a delay.
 */
package syrilia.ckbustransit.ca;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Utils {

    /**
     * The "ckt.base" system property can replace the base; every request address is this base
     * followed by one of the relative paths below or a path scraped from a page.
     */
    private	final static String CKT_BASE = System.getProperty("ckt.base", "http://www.nextbus.com/predictor/");
    private	final static String CKT_ROUTES = "adaRoute.jsp?a=ck-transit";
    /**
     * Each route prefix ends in "s=", so GetBusInfo appends a stop value to it, and GetStopInfo
     * searches for the same text after "<a href='" to find stop anchors.
     */
    private final static String CKT_R1_STOPS = "adaPrediction.jsp?a=ck-transit&r=1_northwest&d=loop&s=";
    private final static String CKT_R2_STOPS = "adaPrediction.jsp?a=ck-transit&r=2_northeast&d=loop&s=";
    private final static String CKT_R3_STOPS = "adaPrediction.jsp?a=ck-transit&r=3_southeast&d=loop&s=";
    private final static String CKT_R4_STOPS = "adaPrediction.jsp?a=ck-transit&r=4_southwest&d=loop&s=";



    /**
     * Holds the dialog most recently made by WaitProgress or StartProgress; StepProgress changes
     * this one.
     */
    private ProgressDialog m_Progress;
    /**
     * The thread StartProgress starts polls this every 50 ms; setting it false is what closes that
     * dialog.
     */
    private boolean	m_bProgressOn		= false;
    /**
     * True while a WaitProgress thread is sleeping.
     */
    private boolean m_bProgressLock		= false;
    /**
     * Empty means no StartProgress dialog is open; otherwise it is the message StopProgress must
     * be given to close it.
     */
    private String	m_szProgressMessage	= "";

    /**
     * Static, so constructing any Utils or calling setContext changes the context for all
     * instances and for the static input filter.
     */
    private static Context	mContext;
    private AdView			m_adView;
    /**
     * Creating an instance also starts loading a banner ad; callers place GetAdView in a layout
     * and forward pause, resume and destroy through the methods below.
     */
    Utils(Context context)
    {
        mContext = context;

        m_adView = new AdView(mContext);
        m_adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        m_adView.setAdSize(AdSize.SMART_BANNER);

        AdRequest adRequest = new AdRequest.Builder().build();
        m_adView.loadAd(adRequest);
    }

    public Context getContext(){return mContext;}
    public void setContext(Context context){mContext = context;}

    public AdView GetAdView(){ return m_adView; }
    public void AdViewDestroy(){ m_adView.destroy();}
    public void AdViewPause(){ m_adView.pause();}
    public void AdViewResume(){m_adView.resume();}

    // Rejects an apostrophe typed as the last character and shows an error toast
    private static InputFilter filterAlphaNum = new InputFilter()
    {
        // Only the last inserted character is checked, and returning "" drops the whole inserted
        // text while null keeps it: pasting "ab'" is rejected, but "'ab" is accepted. A deletion
        // has end 0 and passes.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            String errString = null;

            if(end >= 1)
            {
                if(source.charAt(end-1) == '\'')
                {
                    Toast.makeText(mContext, mContext.getString(R.string.util_input_error),Toast.LENGTH_SHORT).show();
                    errString = "";
                }
            }

            return errString;
        }
    };
    /**
     * Always returns the same shared filter instance.
     */
    public static InputFilter getInputFilter(){return filterAlphaNum;}

    public String GetPackageName()
    {
        return mContext.getPackageName();
    }

    /**
     * Turns a count of minutes into display text: 75 gives "1h 15m", 120 gives "2h 0m", 5 gives "5
     * min" and 0 gives "Arriving".
     */
    public String ConvertTime(int iTime)
    {
        int		iHour		= iTime / 60;
        int		iMin		= iTime % 60;

        String	szResult = " ";

        if(iHour>0)
            szResult=String.format("%dh %dm",iHour,iMin);
        else {
            if(iMin==0)
                szResult="Arriving";
            else
                szResult=String.format("%d min",iMin);

        }

        return szResult;
    }
    /**
     * Adds iTime minutes to the device's current clock time and formats the result as 12-hour
     * time; a negative iTime gives an empty string. Example: at 14:50 with 25, minutes become 75,
     * carry to 15:15, and the result is "3:15 pm".
     */
    public String calBusTime(int iTime)
    {
        StringBuffer szResult=new StringBuffer();

        if(iTime<0)
            return szResult.toString();
        else
        {
            Date now =new Date();
            // The current time, in the default time zone, is formatted and split back into hour
            // and minute integers.
            SimpleDateFormat simpleTime=new SimpleDateFormat("HH:mm");
            String[] arszTime = simpleTime.format(now).split(":");

            int iHour = Integer.parseInt(arszTime[0]);
            int iMin=Integer.parseInt(arszTime[1]);

            iMin+=iTime;

            // Minutes past 59 carry into hours, then hours wrap at 24, so large offsets work:
            // 10:00 plus 1500 gives hour 35, wrapped to 11, minute 0.
            if(iMin>=60)
            {
                iHour+=iMin/60;
                iMin=iMin%60;
            }
            iHour%=24;

            // Pads single-digit minutes, so 7 becomes "07".
            String szMin = (iMin < 10) ? String.format("0%d",iMin) : String.format("%d",iMin);

            // Hours past midnight wrap to 0, shown as 12: 23:50 plus 15 gives 0:05, shown as
            // "12:05 am", and 23:50 plus 75 gives "1:05 am".
            if(iHour==0)
                szResult.append(String.format("%d:%s am",iHour+12,szMin));
            else if(iHour==12)
                szResult.append(String.format("%d:%s pm", iHour, szMin));
            else if(iHour<12)
                szResult.append(String.format("%d:%s am",iHour,szMin));
            else
                szResult.append(String.format("%d:%s pm",iHour-12,szMin));
        }

        return szResult.toString();
    }
    /**
     * Shows a spinner the user cannot cancel for iSecond seconds; a background thread sleeps and
     * then dismisses it, so the call returns at once.
     */
    public void	WaitProgress(int iSecond)
    {
        m_Progress = new ProgressDialog(mContext);
        m_Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        m_Progress.setMessage("Wait a second.");
        m_Progress.setCancelable(false);

        m_Progress.show();
        // Each thread dismisses its own dialog, not whichever one m_Progress holds by then.
        final ProgressDialog progress = m_Progress;

        // Seconds to milliseconds: 3 becomes 3000.
        final long iWaitSecond = iSecond*1000;

        final Runnable waitRunnable = new Runnable() {

            @Override
            public void run() {
                // If another wait already holds the lock, this thread skips the sleep and
                // dismisses its dialog at once.
                if(m_bProgressLock == false)
                {
                    try {
                        m_bProgressLock = true;
                        Thread.sleep(iWaitSecond);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                progress.dismiss();
                m_bProgressLock = false;
            }
        };

        // Runs off the caller's thread so the caller is not blocked during the wait.
        new Thread(waitRunnable).start();

    }
    /**
     * Opens at most one cancelable spinner at a time: while a previous message is still recorded,
     * the call does nothing. The message becomes the key StopProgress must match; an empty message
     * records nothing, so another call can open a second dialog.
     */
    public void StartProgress(String szTitle, String szMessage)
    {
        if(m_szProgressMessage.equals(""))
        {
            m_Progress = new ProgressDialog(mContext);
            m_Progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

            if(!szTitle.isEmpty())
                m_Progress.setTitle(szTitle);

            m_Progress.setMessage(szMessage);
            // The user can cancel the dialog, but the recorded message stays until StopProgress,
            // so later StartProgress calls are still ignored.
            m_Progress.setCancelable(true);

            m_Progress.show();

            m_szProgressMessage = szMessage;
            m_bProgressOn = true;
            // Captured so the polling thread dismisses this dialog even after a later call
            // replaces m_Progress.
            final ProgressDialog progress = m_Progress;

            // Checks the flag every 50 ms, so the dialog closes within about that long after
            // StopProgress.
            new Thread(new Runnable() {
                public void run() {
                    while(m_bProgressOn)
                    {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    progress.dismiss();
                }
            }).start();
        }
    }
    /**
     * Changes only the visible text of the dialog in m_Progress; StopProgress still needs the
     * original message given to StartProgress.
     */
    public void StepProgress(String szMessage)
    {
        m_Progress.setMessage(szMessage);
    }

    /**
     * Closes the StartProgress dialog only when szMessage equals the message it was opened with;
     * any other text has no effect. Example: after StartProgress("", "Loading"),
     * StopProgress("Loading") ends it.
     */
    public void StopProgress(String szMessage)
    {
        if(m_szProgressMessage.equals(szMessage))
        {
            m_bProgressOn = false;
            m_szProgressMessage = "";
        }
    }


    /**
     * Returns true only when the allowed-providers setting names both gps and network. Otherwise
     * it shows a dialog offering the location settings and returns false at once, without waiting
     * for the user's choice.
     */
    public boolean	ChkGpsService() {

        boolean isOn=false;

        String gs = android.provider.Settings.Secure.getString(mContext.getContentResolver(), android.provider.Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
        // matches tests the whole string, so the leading and trailing ".*" turn each check into a
        // search for the word anywhere, as in "gps,network".
        if (gs.matches(".*gps.*") && gs.matches(".*network.*"))
        {
            isOn=true;
        }else {

            AlertDialog.Builder gsDialog = new AlertDialog.Builder(mContext);
            gsDialog.setTitle(mContext.getString(R.string.utils_locationset_title));
            gsDialog.setMessage(mContext.getString(R.string.utils_locationset_context));
            gsDialog.setPositiveButton("Settings",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Open the location source settings screen
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            mContext.startActivity(intent);
                        }
                    }
            ).setNegativeButton("Ignore",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            return;
                        }
                    }
            ).create().show();


            isOn=false;
        }


        return isOn;

    }

    public ArrayList<String> GetRouteInfo()
    {
        ArrayList<String> arlsRoutes=new ArrayList<String>();
        arlsRoutes.add("0@CK Transit@");

        // A failed download returns "", so the loop finds no anchor and only the first entry is
        // returned.
        String szHtmlText = DownloadHtml(CKT_BASE + CKT_ROUTES);

        int	iStart=0;
        while(true)
        {

            int iCur=szHtmlText.indexOf("<a href=\"adaStop.jsp?a=ck-transit&r=",iStart);

            if(iCur==-1)
                break;

            String szRouteURL="";
            String szRouteNum="";
            String szRouteName="";

            // Searching on from the end of this href keeps the next pass from finding the same
            // anchor.
            iStart=szHtmlText.indexOf("\">",iCur);

            if(iStart!=-1)
            {
                szRouteURL=szHtmlText.substring(iCur+"<a href=\"".length(),iStart);
                iStart+="\">".length();
                iCur=szHtmlText.indexOf("</a><br>",iStart);

                if(iCur!=-1)
                {
                    String szRoute = szHtmlText.substring(iStart,iCur);

                    // Anchors whose text does not split into exactly two parts, such as a name
                    // that itself contains " - ", are skipped.
                    String[] szarTmp = szRoute.split(" - ");

                    if(szarTmp.length!=2)
                        continue;
                    else
                    {
                        szRouteNum=szarTmp[0];
                        szRouteName=szarTmp[1];
                    }

                }
            }

            if(szRouteNum.isEmpty() || szRouteName.isEmpty())
                continue;

            arlsRoutes.add(String.format("%s@%s@%s",szRouteNum,szRouteName,szRouteURL));

        }

        return arlsRoutes;
    }

    /**
     * Reads the stop list page at CKT_BASE plus szStopURL, such as the url from a GetRouteInfo
     * entry, and returns "stop name@stop value" strings, where the value is the text after "s=" in
     * each stop anchor up to "'><nobr>". Only route codes "001" to "004" have a prefix; any other
     * code returns an empty list.
     */
    ArrayList<String> GetStopInfo(String szRoute, String szStopURL)
    {
        ArrayList<String> arlsStops=new ArrayList<String>();

        String	szAddr = CKT_BASE + szStopURL;
        String szHtmlText = DownloadHtml(szAddr);

        int	iStart=0;

        String szStart = "";

        if(szRoute.equals("001"))
            szStart = "<a href='"+CKT_R1_STOPS;
        else if(szRoute.equals("002"))
            szStart = "<a href='"+CKT_R2_STOPS;
        else if(szRoute.equals("003"))
            szStart = "<a href='"+CKT_R3_STOPS;
        else if(szRoute.equals("004"))
            szStart = "<a href='"+CKT_R4_STOPS;

        while(true)
        {

            int iCur=szHtmlText.indexOf(szStart,iStart);

            // An empty szStart matches everywhere, so a route code with no prefix finds nothing.
            if(iCur==-1 || szStart.isEmpty())
                break;

            String	szBusTimeURL="";	//bus time URL
            String	szStopData="";

            // Skipping the prefix makes the captured value start right after "s=".
            iCur+=szStart.length();

            iStart=szHtmlText.indexOf("'><nobr>",iCur);

            if(iStart!=-1)
            {
                szBusTimeURL=szHtmlText.substring(iCur,iStart);

                iStart+="'><nobr>".length();
                iCur=szHtmlText.indexOf("</nobr></a><br/>",iStart);

                if(iCur!=-1)
                {
                    szStopData = szHtmlText.substring(iStart,iCur);
                }
            }

            // Entries missing the value or the name are dropped; iStart already points past this
            // anchor, so the search moves on.
            if(szBusTimeURL.isEmpty() || szStopData.isEmpty())
                continue;

            // Only these two entities are decoded. Replacing &#39; before &amp; means "&amp;#39;"
            // ends up as the literal "&#39;".
            String szStopName = szStopData.replace("&#39;","'").replace("&amp;","&");

            arlsStops.add(String.format("%s@%s",szStopName,szBusTimeURL));

        }
        return arlsStops;

    }

    ArrayList<int[]> GetBusInfo(String[] szarRoutes, String szStopURL) {

        ArrayList<int[]>	arlsCurBusInfo=new ArrayList<int[]>();

        String szAddr="";
        for(int i=0; i<szarRoutes.length; i++)
        {
            String szRoute=szarRoutes[i];

            if(szRoute.isEmpty())
                continue;

            // Unfilled slots stay -1, so a failed download still yields {-1, -1, -1}.
            int[] ariBusInfo={-1,-1,-1};

            String[] arszStopURL = szStopURL.split("@");

            if(szRoute.equals("001"))
                szAddr = CKT_BASE + CKT_R1_STOPS + arszStopURL[i];
            else if(szRoute.equals("002"))
                szAddr = CKT_BASE + CKT_R2_STOPS + arszStopURL[i];
            else if(szRoute.equals("003"))
                szAddr = CKT_BASE + CKT_R3_STOPS + arszStopURL[i];
            else if(szRoute.equals("004"))
                szAddr = CKT_BASE + CKT_R4_STOPS + arszStopURL[i];

            String szHtmlText = DownloadHtml(szAddr);

            int	iStart=0;
            int	iCount=0;
            // Stops after three times or when no more prediction spans are found.
            while(iCount<ariBusInfo.length)
            {
                int iCur=szHtmlText.indexOf("<span class=\"adapredictMinTD\" ",iStart);
                if(iCur==-1)
                    break;

                iStart=szHtmlText.indexOf("\">",iCur);

                if(iStart!=-1)
                {
                    iStart+="\">".length();
                    iCur=szHtmlText.indexOf("</span>",iStart);

                    if(iCur!=-1)
                    {
                        String szTimeData = szHtmlText.substring(iStart,iCur);
                        // Removes non-breaking-space entities and surrounding whitespace, so
                        // "&nbsp;12" becomes "12".
                        szTimeData=szTimeData.replace("&nbsp;","").trim();

                        if(szTimeData.equals("Arriving"))
                            ariBusInfo[iCount++]=0;
                        else
                        {
                            // The pattern matches only text made entirely of letters, turning it
                            // into "" so that slot is skipped without being counted; digit text
                            // such as "12" is kept and parsed.
                            String szTime = szTimeData.replaceAll("^[a-zA-Z]*$","");

                            if(!szTime.isEmpty())
                                ariBusInfo[iCount++]=Integer.parseInt(szTime);
                        }

                    }

                }




            }
            arlsCurBusInfo.add(ariBusInfo);

        }
        return arlsCurBusInfo;
    }


    // Returns only the lines inside the <body> element, or "" on failure
    String DownloadHtml(String addr) {
        URL url;
        HttpURLConnection conn = null;
        BufferedReader br;
        StringBuffer html=new StringBuffer();
        String line;
        try {
            url = new URL(addr);
            conn = (HttpURLConnection) url.openConnection();

            if (conn != null) {
                // Connect and read each time out after 10 seconds; a timeout lands in the catch
                // block and gives "".
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setUseCaches(false);
                boolean bStart = false;
                // Any status other than 200 returns an empty string without an exception.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    while (true) {
                        line = br.readLine();
                        if (line == null) break;

                        // Capture starts at the line holding "<body " (included) and stops at the
                        // line holding "</body>" (excluded); a body tag written without attributes
                        // as "<body>" never starts capture, giving "".
                        if(line.contains("<body "))
                        {
                            bStart=true;
                        }else if(line.contains("</body>"))
                        {
                            bStart=false;
                        }

                        // readLine strips line breaks and none are added back, so the scrapers'
                        // searches see the body as one line.
                        if(bStart)
                            html.append(line);
                    }
                    br.close();
                }
                conn.disconnect();
            }

        } catch (Exception ex) {
            // disconnect also closes the stream the reader wraps.
            if (conn != null) conn.disconnect();
            return "";
        }

        return html.toString();
    }

    /**
     * Reports online when Wi-Fi is connected or connecting, and otherwise checks mobile data the
     * same way.
     */
    public boolean isOnline() {
        NetworkInfo.State wifi = null;
        NetworkInfo.State mobile = null;
        boolean online = false;

        try {
            ConnectivityManager conMan = (ConnectivityManager)
                    mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

            wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if (wifi == NetworkInfo.State.CONNECTED ||
                    wifi == NetworkInfo.State.CONNECTING)
                online = true;
            else {
                mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                if (mobile == NetworkInfo.State.CONNECTED ||
                        mobile == NetworkInfo.State.CONNECTING)
                    online = true;
                else
                    online = false;
            }
        } catch (NullPointerException e) {
            // Reached when getNetworkInfo returns null for a network type; the result is then
            // false.
            online = false;
        }

        return online;
    }

}
