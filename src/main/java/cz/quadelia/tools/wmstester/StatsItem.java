package cz.quadelia.tools.wmstester;

/**
 * One row per measured request. The base columns come first, then the five columns added here.
 */
public class StatsItem extends AbstractStatsItem {

	private String requestURL;

	private long getMapResponseTime;
	private OperationResult mapResponseResult;

	private long getMapImageTime;
	private OperationResult mapImageResult;

	public StatsItem(String testID) {
		super(testID);
	}

	@Override
	public String toString() {
		// Column order must match getHeader. Unset results and URL print as "null".
		return super.toString() + this.getMapResponseTime + ";"
				+ this.mapResponseResult + ";" + this.getMapImageTime + ";"
				+ this.mapImageResult + ";" + this.requestURL + ";";
	}

	@Override
	public String getHeader() {
		return super.getHeader()
				+ "GetMapResponseTime;MapResponseResult;GetMapImageTime;MapImageResult;RequestURL;";
	}

	/**
	 * True only when both the map response and the image fetch are OK, so a null result counts as
	 * not OK.
	 */
	public boolean isOK() {
		return (this.mapResponseResult == OperationResult.OK)
				&& (this.mapImageResult == OperationResult.OK);
	}

	/**
	 * @return the getMapResponseTime
	 */
	public long getGetMapResponseTime() {
		return getMapResponseTime;
	}

	/**
	 * @param getMapResponseTime
	 *            the getMapResponseTime to set
	 */
	public void setGetMapResponseTime(long getMapResponseTime) {
		this.getMapResponseTime = getMapResponseTime;
	}

	/**
	 * @return the mapResponseResult
	 */
	public OperationResult getMapResponseResult() {
		return mapResponseResult;
	}

	/**
	 * @param mapResponseResult
	 *            the mapResponseResult to set
	 */
	public void setMapResponseResult(OperationResult mapResponseResult) {
		this.mapResponseResult = mapResponseResult;
	}

	/**
	 * @return the getMapImageTime
	 */
	public long getGetMapImageTime() {
		return getMapImageTime;
	}

	/**
	 * @param getMapImageTime
	 *            the getMapImageTime to set
	 */
	public void setGetMapImageTime(long getMapImageTime) {
		this.getMapImageTime = getMapImageTime;
	}

	/**
	 * @return the mapImageResult
	 */
	public OperationResult getMapImageResult() {
		return this.mapImageResult;
	}

	/**
	 * @param mapImageResult
	 *            the mapImageResult to set
	 */
	public void setMapImageResult(OperationResult mapImageResult) {
		this.mapImageResult = mapImageResult;
	}

	/**
	 * @return the requestURL
	 */
	public String getRequestURL() {
		return requestURL;
	}

	/**
	 * @param requestURL
	 *            the requestURL to set
	 */
	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

}
