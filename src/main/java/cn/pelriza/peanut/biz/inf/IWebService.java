package cn.pelriza.peanut.biz.inf;

import cn.pelriza.peanut.bean.Notice;
import cn.pelriza.peanut.bean.PointSummary;
import cn.pelriza.peanut.bean.Survey;
import cn.pelriza.peanut.bean.Vote;
import cn.pelriza.peanut.error.NetWorkException;
import cn.pelriza.peanut.error.ThreadStopException;
import cn.pelriza.peanut.error.WebServiceException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remote calls to the survey site API; each may fail with a network, server or thread-stop error
 * besides JSON and HTTP errors.
 */
public interface IWebService {
	/**
	 * Exchanges a 91wenwen uid and token for a JSON login result.
	 */
	JSONObject loginBy91wenwen(String uid, String token)
			throws JSONException, ClientProtocolException,
			URISyntaxException, IOException, WebServiceException,
			NetWorkException, ThreadStopException;
	List<Vote> getActiveVoteList(String session_key)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;

	/**
	 * Paged listing of closed votes; start and limit select the page, answered filters by answer
	 * state.
	 */
	List<Vote> getInactiveVoteList(String session_key, Integer start,
			Integer limit, Integer answered) throws ClientProtocolException,
			URISyntaxException, IOException, JSONException,
			WebServiceException, NetWorkException, ThreadStopException;

	List<Survey> getEnqueteList(String session_key)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;

	List<Notice> getNoticeList(String session_key)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;

	/**
	 * Paged point history; point_id, start, limit and order_by are passed through to the service.
	 */
	List<PointSummary> getPointHistoryList(String session_key,
			String point_id, Integer start, Integer limit, Integer order_by)
			throws ClientProtocolException, URISyntaxException, IOException,
			JSONException, WebServiceException, NetWorkException,
			ThreadStopException;
}
