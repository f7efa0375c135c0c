/*
 * Holds the server page addresses the app calls. Most are built by appending a page path to one
 * shared protocol-and-domain prefix, so changing that prefix moves every absolute address
 * together. A few entries are bare page names with no prefix and only become usable once joined to
 * some other base. Pages under the proximity/ folder share that path segment.
 */
package com.solsavo.wsds.statics;

public class RemoteFiles
{
    /**
     * Ends with a slash, so each page path is appended without a separator of its own.
     */
    public static final String PROTOCOL_AND_DOMAIN = "https://app.example/";
    public static final String PAGE_CONNECTION_CHECK = PROTOCOL_AND_DOMAIN + "ok.php";
    public static final String PAGE_LOGIN = PROTOCOL_AND_DOMAIN + "login.php";
    public static final String PAGE_SERVER_TIME = PROTOCOL_AND_DOMAIN + "proximity/index.php";
    public static final String PAGE_SITES_LIST = PROTOCOL_AND_DOMAIN + "fetchsites.php";
    public static final String PAGE_SITE_DATA = PROTOCOL_AND_DOMAIN + "sitedata.php";
    public static final String PAGE_WORK_ORDERS = PROTOCOL_AND_DOMAIN + "fetchworkorders.php";
    /**
     * Resolves to the same page as PAGE_WORK_ORDERS.
     */
    public static final String PAGE_WORK_ALONE_MANAGER = PROTOCOL_AND_DOMAIN + "fetchworkorders.php";
    public static final String PAGE_SITE_MESSAGE_LIST = PROTOCOL_AND_DOMAIN + "messages.php";
    public static final String PAGE_SITE_GENERATE_WORKORDER = PROTOCOL_AND_DOMAIN + "postworkorder.php";
    public static final String PAGE_SITE_GRAPH_DATA = PROTOCOL_AND_DOMAIN + "fetch_graphdata.php";
    public static final String PAGE_SITE_GRAPH_DATA_ARRAY = PROTOCOL_AND_DOMAIN + "fetch_graphdataar.php";
    public static final String PAGE_MINI_GRAPH = PROTOCOL_AND_DOMAIN + "siteminigraph.php";
    public static final String PAGE_SITE_PRE_JOB_HAZARD = PROTOCOL_AND_DOMAIN + "fetchpjha.php";
    public static final String PAGE_SITE_DISPLAYS = PROTOCOL_AND_DOMAIN + "fetchsitedisplays.php";
    public static final String PAGE_AVAILABLE_WORKERS = PROTOCOL_AND_DOMAIN + "fetchavailableworkers.php";
    /**
     * Unlike most entries, this one is a static HTML document rather than a script page.
     */
    public static final String PAGE_EULA = PROTOCOL_AND_DOMAIN + "eula_android.htm";
    public static final String PAGE_EULA_ACCEPT = PROTOCOL_AND_DOMAIN + "agreementreponse.php";
    /**
     * The two alert-status constants point to different pages.
     */
    public static final String PAGE_ALERTS_STATUS = PROTOCOL_AND_DOMAIN + "fetchalarms.php";
    public static final String PAGE_ALERTS_STATUS1 = PROTOCOL_AND_DOMAIN + "fetchalerts.php";
    public static final String PAGE_SPECIALITIES_PERMITS = PROTOCOL_AND_DOMAIN + "fetchspecialitiesandpermits.php";
    public static final String PAGE_MANUALS_SYNC = PROTOCOL_AND_DOMAIN + "fetchmanuals.php";
    public static final String PAGE_POST_WORK_LOG = PROTOCOL_AND_DOMAIN + "postworklog.php";
    /**
     * Contains a ### token in the file-name position; nothing in this class substitutes it, so the
     * address cannot be used as written.
     */
    public static final String IMAGES_COMPANY_ICON = PROTOCOL_AND_DOMAIN + "media/companylogos/###.jpg";
    public static final String PAGE_LEAVE_NOTE = PROTOCOL_AND_DOMAIN + "postnote.php";
    public static final String PAGE_FETCH_NOTE = PROTOCOL_AND_DOMAIN + "fetchnote.php";
    public static final String PAGE_RUN_LIST = PROTOCOL_AND_DOMAIN + "fetchruns.php";
    public static final String PAGE_RECORD_USER_ACTION = PROTOCOL_AND_DOMAIN + "recorduseraction.php";
    public static final String PAGE_SITE_REVIEW_QUESTIONS = PROTOCOL_AND_DOMAIN + "proximity/auditquestions.php";
    public static final String PAGE_SITE_REVIEW_SUBMIT = PROTOCOL_AND_DOMAIN + "proximity/auditreport.php";
    public static final String PAGE_SITE_CALIBRATION = PROTOCOL_AND_DOMAIN + "proximity/fetchcalibrationsensors.php";
    public static final String PAGE_SITE_WORKORDER = PROTOCOL_AND_DOMAIN + "proximity/workreport.php";
    // Relative page names
    public static final String PAGE_SITE_PROXIMITY_CALIBRATION = "fetchcalibrationsensors.php";
    /**
     * Like the constant before it, these have no protocol or domain.
     */
    public static final String PAGE_SITE_PROXIMITY_HANDSHAKE_HTM = "wsdsi_site.htm";
    public static final String PAGE_SITE_PROXIMITY_COMMISSIONING = "wsdsi_commissioning.htm";
    /**
     * Although they follow the relative names, this and the next constant are full addresses under
     * the proximity/ folder.
     */
    public static final String PAGE_SITE_PICKUP = PROTOCOL_AND_DOMAIN + "proximity/pickup.php";
    public static final String PAGE_SITE_PRE_JOB_HAZARD_POST = PROTOCOL_AND_DOMAIN + "proximity/pjhareport.php";
}
