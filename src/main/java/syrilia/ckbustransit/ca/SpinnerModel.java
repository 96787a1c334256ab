/*
 * Pairs a route image resource id with a route name, and ImgTextAdapter reads both to fill one
 * spinner row.
 */
package syrilia.ckbustransit.ca;

public class SpinnerModel {

	private Integer m_imgRouteNum;
	private String m_szRouteName;

	public void setRouteNum(Integer ImgRes)
	{
		m_imgRouteNum = ImgRes;
	}

	public Integer getRouteNum()
	{
		return m_imgRouteNum;
	}

	public void setRouteName(String RouteName)
	{
		m_szRouteName = RouteName;
	}

	public String getRouteName()
	{
		return m_szRouteName;
	}
}
