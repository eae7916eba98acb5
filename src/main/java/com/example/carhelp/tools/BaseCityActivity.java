/*
 * Base activity that loads province, city and district lists from a bundled JSON asset.
 * initProvinceDatas reads the whole file, then fills the province array and two name-keyed maps.
 * It also sets the current province and city to the first entries. These fields stay empty until
 * it is called.
 */
package com.example.carhelp.tools;

import android.app.Activity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 省市区数据，来自 assets/province_data.json
 */
public class BaseCityActivity extends Activity {
	/** 所有省 */
	protected String[] mProvinceDatas;
	/** key - 省 value - 市 */
	protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
	/** key - 市 value - 区 */
	protected Map<String, String[]> mDistrictDatasMap = new HashMap<String, String[]>();
	/** 当前省的名称 */
	protected String mCurrentProviceName;
	/** 当前市的名称 */
	protected String mCurrentCityName;

	/** 解析省市区的数据 */
	protected void initProvinceDatas() {
		try {
			InputStream in = getAssets().open("province_data.json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len;
			// Reads in 1024-byte chunks until the end of the stream, so the whole file is in
			// memory before it is decoded as UTF-8.
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			JSONArray provinces = new JSONArray(out.toString("UTF-8"));
			mProvinceDatas = new String[provinces.length()];
			for (int i = 0; i < provinces.length(); i++) {
				JSONObject province = provinces.getJSONObject(i);
				mProvinceDatas[i] = province.getString("name");
				JSONArray cities = province.getJSONArray("city");
				String[] cityNames = new String[cities.length()];
				for (int j = 0; j < cities.length(); j++) {
					JSONObject city = cities.getJSONObject(j);
					cityNames[j] = city.getString("name");
					// Each city holds an "area" array of plain strings, which are copied as
					// district names.
					JSONArray areas = city.getJSONArray("area");
					String[] areaNames = new String[areas.length()];
					for (int k = 0; k < areas.length(); k++) {
						areaNames[k] = areas.getString(k);
					}
					// The map is keyed by name, so a city name repeated in two provinces keeps
					// only the last district list.
					mDistrictDatasMap.put(cityNames[j], areaNames);
				}
				mCitisDatasMap.put(mProvinceDatas[i], cityNames);
			}
			// Defaults to the first province and its first city; an empty file throws here.
			mCurrentProviceName = mProvinceDatas[0];
			mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
