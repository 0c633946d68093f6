/*
 * Implements RestClient in two steps. It gets text either by POSTing the map's other entries as a
 * URL-encoded form body through a RestTemplate, or by taking a canned body from the
 * responseContent entry. It then turns that text into the requested type. A String response type
 * returns the trimmed text. Any other type goes through json-lib, which builds DynaBeans from the
 * outermost JSON object or array, and their values are copied property by property onto new
 * instances of the target class, recursing into nested objects and typed lists, honouring
 * JsonToField keys and parsing date strings.
 */
package com.selmevia.rest.client;

import com.selmevia.rest.RestClient;
import com.selmevia.rest.annotation.JsonToField;
import com.selmevia.util.BeanUtil;

import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.log4j.Logger;
import org.springframework.core.ResolvableType;
import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.client.RestTemplate;

public class SpringRestTemplateRestClient implements RestClient {
	/**
	 * Reads and writes String bodies only: reads decode with the response's declared charset or
	 * UTF-8, and writes label the body application/x-www-form-urlencoded.
	 */
	private static class TscStringHttpMessageConverter extends AbstractHttpMessageConverter<String> {

		public static final Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

		private final List<Charset> availableCharsets;

		private boolean writeAcceptCharset = true;

		public TscStringHttpMessageConverter() {
			// text/plain with UTF-8 is the default type and all media types are supported, so any
			// response body can be read as a string.
			super(new MediaType("text", "plain", DEFAULT_CHARSET), MediaType.ALL);
			// The JVM's charsets are captured once here and, while writeAcceptCharset is true,
			// listed in the Accept-Charset header of each write.
			this.availableCharsets = new ArrayList<Charset>(Charset.availableCharsets().values());
		}

		public void setWriteAcceptCharset(boolean writeAcceptCharset) {
			this.writeAcceptCharset = writeAcceptCharset;
		}

		@Override
		public boolean supports(Class<?> clazz) {
			return String.class.equals(clazz);
		}

		@Override
		protected String readInternal(@SuppressWarnings("rawtypes") Class clazz, HttpInputMessage inputMessage) throws IOException {
			MediaType contentType = inputMessage.getHeaders().getContentType();
			Charset charset = (contentType != null && contentType.getCharSet() != null) ? contentType.getCharSet() : DEFAULT_CHARSET;
			return FileCopyUtils.copyToString(new InputStreamReader(inputMessage.getBody(), charset));
		}

		@Override
		protected Long getContentLength(String s, MediaType contentType) {
			// Returning null leaves the Content-Length header unset.
			return null;
		}

		@Override
		protected void writeInternal(String s, HttpOutputMessage outputMessage) throws IOException {

			if (this.writeAcceptCharset) {
				outputMessage.getHeaders().setAcceptCharset(getAcceptedCharsets());
			}
			// The form content type carries no charset parameter, so the lookup below falls back
			// to UTF-8, matching the UTF-8 encoding of values in getStringContent.
			outputMessage.getHeaders().setContentType(MediaType.APPLICATION_FORM_URLENCODED);
			MediaType contentType = outputMessage.getHeaders().getContentType();
			Charset charset = contentType.getCharSet() != null ? contentType.getCharSet() : DEFAULT_CHARSET;
			FileCopyUtils.copy(s, new OutputStreamWriter(outputMessage.getBody(), charset));
		}

		protected List<Charset> getAcceptedCharsets() {
			return this.availableCharsets;
		}

	}

	/** Logger. */
	private static final Logger LOG = Logger.getLogger(SpringRestTemplateRestClient.class);
	/**
	 * Its default converters are replaced in the constructor by the single string converter.
	 */
	private RestTemplate restTemplate = new RestTemplate();

	public SpringRestTemplateRestClient() {
		List<HttpMessageConverter<?>> converterList = new ArrayList<HttpMessageConverter<?>>(1);
		converterList.add(new TscStringHttpMessageConverter());
		this.restTemplate.setMessageConverters(converterList);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T> T invokeForObject(Map<String, Object> parameters) {
		if (LOG.isInfoEnabled()) {
			LOG.info(new StringBuilder().append("parameters=>").append(parameters).toString());
		}
		T result = null;

		if (parameters == null) {
			throw new IllegalArgumentException("parameters is not null.");
		}

		Object urlObj = parameters.get(RestClient.PARAMETER_URL);
		if (urlObj == null || StringUtils.isBlank(urlObj.toString())) {
			throw new IllegalArgumentException("\"" + RestClient.PARAMETER_URL + "\" is not blank");
		}

		// Either posts the form or returns the canned responseContent; see getStringContent.
		String content = getStringContent(urlObj.toString(), parameters);
		if (LOG.isInfoEnabled()) {
			LOG.info(new StringBuilder().append("parameters=>").append(parameters).append("'return String content=")
					.append(content).toString());
		}

		// With no responseType entry the result defaults to the trimmed body text.
		Class responseType = String.class;
		Object responseTypeObj = parameters.get(RestClient.PARAMETER_RESPONSE_TYPE);
		if (responseTypeObj != null) {
			responseType = (Class<T>) responseTypeObj;
		}

		if (responseType.equals(String.class)) {
			result = (T) StringUtils.trim(content);
		} else {
			// A DynaBean comes back for a JSON object, an Object[] for an array, and null for
			// blank text.
			Object obj = convertDynaBean(content);
			if (obj instanceof DynaBean) {
				DynaBean dynaBean = (DynaBean) obj;
				result = (T) SpringRestTemplateRestClient.dynaBeanToBean(dynaBean, responseType);
			} else {
				// A top-level JSON array yields a List of beans, each element converted to
				// responseType; scalar elements are kept as they are. Blank content yields null.
				if ((obj != null) && obj.getClass().isArray()) {
					Object[] array = (Object[]) obj;
					List list = new ArrayList();
					for (Object element : array) {
						list.add(element instanceof DynaBean ? SpringRestTemplateRestClient.dynaBeanToBean((DynaBean) element,
								responseType) : element);
					}
					return (T) list;
				}
			}
		}

		return result;
	}

	/**
	 * Cuts away any text before the first '{' or '[' and after the last '}' or ']', then parses
	 * the rest. Example: 'callback({"a":1});' becomes '{"a":1}'. The first remaining character
	 * picks object or array parsing, so text without a leading '{' goes to array parsing.
	 */
	private static final Object convertDynaBean(String jsonContent) {
		Object result = null;
		if (StringUtils.isNotBlank(jsonContent)) {
			jsonContent = jsonContent.trim();

			String trimJsonContent = jsonContent;
			for (int i = 0, size = jsonContent.length(); i < size; i++) {
				char c = jsonContent.charAt(i);
				if ((c == '{') || (c == '[')) {
					trimJsonContent = jsonContent.substring(i);
					break;
				}
			}

			for (int size = trimJsonContent.length(), i = size - 1; i >= 0; i--) {
				char c = trimJsonContent.charAt(i);
				if ((c == '}') || (c == ']')) {
					trimJsonContent = trimJsonContent.substring(0, i + 1);
					break;
				}
			}

			if (LOG.isInfoEnabled()) {
				// The text is non-blank after trimming, so both the first and the last index
				// exist.
				LOG.info(new StringBuilder().append("start charactor:").append(trimJsonContent.charAt(0)).append(",")
						.append("end charactor:").append(trimJsonContent.charAt(trimJsonContent.length() - 1))
						.toString());
			}

			if (trimJsonContent.startsWith("{")) {
				JSONObject jsonObject = JSONObject.fromObject(trimJsonContent);

				// Without a target class, toBean builds a DynaBean whose properties are the
				// object's keys.
				result = JSONObject.toBean(jsonObject);
			} else {
				JSONArray jsonArray = JSONArray.fromObject(trimJsonContent);
				// Object elements of the array come back as DynaBeans, which invokeForObject then
				// maps one by one.
				result = JSONArray.toArray(jsonArray);
			}
		}

		return result;
	}

	/**
	 * DynaBean to Java Bean.
	 * 
	 * @param <T>
	 *            返回类型.
	 * @param dynaBean
	 *            dynaBean
	 * @param type
	 *            返回类型
	 * @return 返回类型对象.
	 */
	private static final <T> T dynaBeanToBean(DynaBean dynaBean, Class<T> type) {
		T result = null;
		if ((dynaBean != null) && (type != null)) {
			try {
				// The target type needs an accessible no-argument constructor; any reflection or
				// date-parse failure below is logged and rethrown as a RuntimeException carrying
				// the cause.
				result = type.newInstance();
				// Each bean property is tried, and a property with no matching JSON key keeps its
				// default value.
				PropertyDescriptor[] pdArray = PropertyUtils.getPropertyDescriptors(type);
				for (PropertyDescriptor pd : pdArray) {
					String propertyName = pd.getName();
					setBeanPropertyValue(result, dynaBean, propertyName);
				}
			} catch (Exception ex) {
				LOG.error(ex.getMessage(), ex);
				throw new RuntimeException(new StringBuilder().append("转化成实体Bean出错：").append(ex.getMessage()).toString(), ex);
			}
		}

		return result;
	}

	/**
	 * 把DynaBean对象中的propertyName值设置到bean对象中.
	 * 
	 * @param bean
	 *            Java Bean
	 * @param dynaBean
	 *            DynaBean
	 * @param propertyName
	 *            属性名称
	 * @throws Exception
	 *             出错返回
	 */
	private static final void setBeanPropertyValue(Object bean, DynaBean dynaBean, String propertyName) throws Exception {
		if ((bean != null) && (dynaBean != null) && StringUtils.isNotBlank(propertyName)) {
			// The JSON key may differ from the property name through JsonToField.
			String dynaBeanKey = getDynaBeanKey(bean.getClass(), propertyName);

			if (hasProperty(dynaBean, dynaBeanKey)) {
				Object value = dynaBean.get(dynaBeanKey);
				// A List value is treated as a JSON array and converted element by element to the
				// field's generic type.
				if (value instanceof List) {
					setBeanPropertyListValue(bean, propertyName, (List<DynaBean>) value);
				} else {
					Object actualValue = value;
					if (actualValue instanceof DynaBean) {
						Field field = BeanUtil.getBeanField(bean.getClass(), propertyName);
						// Example: a field Address address and JSON {"address":{"city":"X"}} give
						// a new Address whose city is "X", set on the outer bean.
						actualValue = SpringRestTemplateRestClient.dynaBeanToBean((DynaBean) value,field.getType());
					}

					setBeanPropertyValue(bean, propertyName, actualValue);
				}
			}
		}
	}

	/**
	 * getDynaBeanKey.
	 * 
	 * @param cls
	 *            {@link Class}
	 * @param propertyName
	 *            属性名称
	 * @return dynaBeanKey.
	 */
	private static final String getDynaBeanKey(Class<?> cls, String propertyName) {
		// Example: a field userName annotated with jsonKey "user_name" reads the JSON key
		// user_name; without the annotation it reads userName.
		String result = propertyName;
		if ((cls != null) && StringUtils.isNotBlank(propertyName)) {
			Field field = BeanUtil.getBeanField(cls, propertyName);
			if (field != null) {
				JsonToField jtf = field.getAnnotation(JsonToField.class);
				if ((jtf != null) && StringUtils.isNotBlank(jtf.jsonKey())
						&& !StringUtils.equals(jtf.jsonKey(), propertyName)) {
					result = jtf.jsonKey();
				}
			}
		}

		return result;
	}

	/**
	 * 返回为数组的属性类型，比如：<code>private List&ltUser> users;</code>，propertyName=‘users’,处理反射取得‘List&ltUser>’的泛型类型‘User’.
	 * 
	 * @param <T>
	 *            类型
	 * @param cls
	 *            {@link Class}
	 * @param propertyName
	 *            属性名称
	 * @return 如果有实际类型，返回实际类型.
	 */
	@SuppressWarnings("unchecked")
	private static final <T> Class<T> getBeanListType(Class<?> cls, String propertyName) {
		Class<T> result = null;

		if ((cls != null) && StringUtils.isNotBlank(propertyName)) {
			Field field = BeanUtil.getBeanField(cls, propertyName);
			// A raw List field or an unknown field yields null, which makes
			// setBeanPropertyListValue skip the property.
			if ((field != null) && ParameterizedType.class.isAssignableFrom(field.getGenericType().getClass())) {
				result = (Class<T>) ResolvableType.forField(field).getGeneric(0).resolve();
			}
		}

		return result;
	}

	/**
	 * 把DynaBean对象中的propertyName值设置到bean对象中.
	 * 
	 * @param bean
	 *            Java Bean
	 * @param propertyName
	 *            属性名称
	 * @param list
	 *            列表
	 * @throws Exception
	 *             出错返回
	 */
	private static final void setBeanPropertyListValue(Object bean, String propertyName, List<DynaBean> list)
			throws Exception {
		// A null or empty list leaves the property untouched, so it keeps its default.
		if ((bean != null) && StringUtils.isNotBlank(propertyName) && (list != null) && (list.size() > 0)) {
			Class<?> cls = getBeanListType(bean.getClass(), propertyName);
			if (cls != null) {
				List genericList = new ArrayList(list.size());
				for (Object db : list) {
					// Object elements become instances of the element type; scalar elements such
					// as strings or numbers are added as they are.
					genericList.add(db instanceof DynaBean ? SpringRestTemplateRestClient.dynaBeanToBean((DynaBean) db, cls) : db);
				}
				setBeanPropertyValue(bean, propertyName, genericList);
			}
		}
	}

	/**
	 * 把DynaBean对象中的propertyName值设置到bean对象中.
	 * 
	 * @param bean
	 *            Java Bean
	 * @param propertyName
	 *            属性名称
	 * @param propertyValue
	 *            属性值
	 * @throws Exception
	 *             出错返回
	 */
	private static final void setBeanPropertyValue(Object bean, String propertyName, Object propertyValue)
			throws Exception {
		// A null value is skipped, leaving the field's current value in place.
		if ((bean != null) && StringUtils.isNotBlank(propertyName) && (propertyValue != null)) {
			Object actualPropertyValue = propertyValue;
			Class<?> valueCls = propertyValue.getClass();

			Field field = BeanUtil.getBeanField(bean.getClass(), propertyName);

			// Date fields accept "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss" text. A blank string is
			// skipped instead of being set, and any other format throws a ParseException that
			// dynaBeanToBean wraps.
			if (Date.class.equals(field.getType()) && String.class.equals(valueCls)) {
				if (StringUtils.isBlank((String) propertyValue)) {
					actualPropertyValue = null;
				} else {
					actualPropertyValue = DateUtils.parseDate((String) propertyValue, new String[] { "yyyy-MM-dd",
							"yyyy-MM-dd HH:mm:ss" });
				}
			}

			if (actualPropertyValue != null) {
				// BeanUtils converts the remaining value to the property type through its
				// registered converters, e.g. the string "12" into an int field.
				BeanUtils.setProperty(bean, propertyName, actualPropertyValue);
			}
		}
	}

	/**
	 * 判断是否有指定的属性propertyName.
	 * 
	 * @param dynaBean
	 *            DynaBean
	 * @param propertyName
	 *            属性名称
	 * @return true false.
	 */
	private static final boolean hasProperty(DynaBean dynaBean, String propertyName) {
		boolean result = false;
		if ((dynaBean != null) && StringUtils.isNotBlank(propertyName)) {
			// Checks the DynaBean's declared properties rather than its value, so a property
			// holding null still counts as present.
			DynaProperty dp = dynaBean.getDynaClass().getDynaProperty(propertyName);
			result = (dp != null);
		}

		return result;
	}

	/**
	 * 发送URL请求,取得String类型的返回结果.
	 * 
	 * @param url
	 *            参数 URL.
	 * @param requestParameterMap
	 *            请求参数
	 * @return String类型的返回结果
	 */
	private String getStringContent(String url, Map<String, Object> requestParameterMap) {
		String result = null;
		// A responseContent entry short-circuits the request, and its value is returned as if it
		// were the body.
		if (!requestParameterMap.containsKey(RestClient.PARAMETER_RESPONSE_CONTENT)) {
			StringBuilder sb = new StringBuilder();
			for (Iterator<Map.Entry<String, Object>> it = requestParameterMap.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, Object> entry = it.next();
				String key = entry.getKey();

				// url and responseType stay out of the form; each other entry becomes key=value
				// with the value URL-encoded as UTF-8, and a null value is sent as an empty value.
				// Example: {url, name="a b", page=1} gives "name=a+b&page=1", in the map's
				// iteration order.
				if (!StringUtils.equals(RestClient.PARAMETER_URL, key)
						&& !StringUtils.equals(RestClient.PARAMETER_RESPONSE_TYPE, key)) {
					if (sb.length() > 0) {
						sb.append("&");
					}

					sb.append(key).append("=");
					Object value = entry.getValue();
					if (value != null) {
						try {
							sb.append(URLEncoder.encode(value.toString(), "UTF-8"));
						} catch (UnsupportedEncodingException ex) {
							LOG.error(ex.getMessage(), ex);
						}
					}
				}
			}

			if (LOG.isInfoEnabled()) {
				LOG.info(new StringBuilder().append("call url=[").append(url).append("],parameters=[")
						.append(sb.toString()).append("]").toString());
			}

			// An empty form is posted with no body rather than an empty string.
			result = this.restTemplate.postForObject(url, sb.length()==0 ? null : sb.toString(), String.class);
		} else {
			// String.valueOf turns a null responseContent value into the text "null".
			result = String.valueOf(requestParameterMap.get(RestClient.PARAMETER_RESPONSE_CONTENT));

			if (LOG.isInfoEnabled()) {
				LOG.info("contains 'responseContent' key,not call url request.");
			}
		}

		return result;
	}
}
