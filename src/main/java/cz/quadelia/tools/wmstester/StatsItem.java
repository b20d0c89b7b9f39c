package cz.quadelia.tools.wmstester;

public class StatsItem extends AbstractStatsItem {

	private String requestURL;

	private long getMapResponseTime;
	private OperationResult getMapResult;

	private long getMapImageTime;
	private OperationResult getMapImageResult;

	public StatsItem(String testID) {
		super(testID);
	}

	@Override
	public String toString() {
		return super.toString() + this.getMapResponseTime + ";"
				+ this.getMapResult + ";" + this.getMapImageTime + ";"
				+ this.getMapImageResult + ";" + this.requestURL + ";";
	}

	@Override
	public String getHeader() {
		return super.getHeader()
				+ "GetMapResponseTime;MapResponseResult;GetMapImageTime;MapImageResult;RequestURL;";
	}

	public boolean isOK() {
		return (this.getMapResult == OperationResult.OK)
				&& (this.getMapImageResult == OperationResult.OK);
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
	 * @return the MapResponseResult
	 */
	public OperationResult getMapResponseResult() {
		return getMapResult;
	}

	/**
	 * @param MapResponseResult
	 *            the MapResponseResult to set
	 */
	public void setMapResponseResult(OperationResult MapResponseResult) {
		this.getMapResult = MapResponseResult;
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
	 * @return the MapImageResult
	 */
	public OperationResult getMapImageResult() {
		return this.getMapImageResult;
	}

	/**
	 * @param MapImageResult
	 *            the MapImageResult to set
	 */
	public void setMapImageResult(OperationResult MapImageResult) {
		this.getMapImageResult = MapImageResult;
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
