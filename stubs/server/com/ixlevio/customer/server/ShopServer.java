/*
 * Stands in for the shop's web service (商城 Web 服务的替身): a small working replacement used for
 * running and testing the app. Data lives in memory, loaded at start from seed.json beside this class.
 */
package com.ixlevio.customer.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * 商城 Web 服务的替身: POST /{Service}/{Method}（表单参数, UTF-8）, 应答 JSON; 失败为 HTTP 400 加简短说明。
 * GET /img/&lt;name&gt;.png 返回图片（占位图和上传的头像、证件照）。
 */
public class ShopServer {

	/** 值为图片名的键, 应答时换成绝对 URL */
	private static final Set<String> PIC_KEYS = new HashSet<String>(Arrays.asList("ProductCategoryThumbnail",
			"ModbileBannerPicture", "ModbileBannerPicturelink", "ProductPictureUrl", "ProductPicture", "ThumbnailsUrl",
			"HeadPortrait", "MerchantThumbnail", "IDFrontPic", "IDBackPic", "Pictures"));

	private final HttpServer mServer;
	private JSONObject mDb;
	private final Map<String, byte[]> mImages = new HashMap<String, byte[]>();
	private final List<String[]> mSentMessages = new ArrayList<String[]>();
	private int mUploadSeq;
	/** 当前请求的参数 */
	private Map<String, String> mParams;

	/** 失败应答 (HTTP 400) */
	private static class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	public ShopServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		mServer.createContext("/", this::handle);
		reset();
	}

	public static void main(String[] args) throws IOException {
		ShopServer server = new ShopServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		server.start();
		System.out.println("ShopServer listening on " + server.getBaseUrl());
	}

	public void start() {
		mServer.start();
	}

	public void stop() {
		mServer.stop(0);
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
	}

	/** SendCheckMessage 发出的短信, 每条 {phone, text} */
	public synchronized List<String[]> getSentMessages() {
		return new ArrayList<String[]>(mSentMessages);
	}

	/** 重新读入种子数据 */
	public synchronized void reset() {
		try (InputStream in = ShopServer.class.getResourceAsStream("seed.json")) {
			mDb = new JSONObject(new String(in.readAllBytes(), UTF_8));
			mImages.clear();
			mSentMessages.clear();
			mUploadSeq = 0;
			Set<String> names = new TreeSet<String>();
			collectPictures(mDb, false, names);
			int i = 0;
			for (String name : names)
				mImages.put(name, placeholder(Color.HSBtoRGB(i++ * 0.618034f, 0.6f, 0.9f)));
		} catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void collectPictures(Object o, boolean pic, Set<String> names) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o;
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String k = it.next();
				collectPictures(obj.get(k), PIC_KEYS.contains(k), names);
			}
		} else if (o instanceof JSONArray) {
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				collectPictures(((JSONArray) o).get(i), pic, names);
		} else if (pic && o instanceof String && !((String) o).isEmpty()) {
			names.add((String) o);
		}
	}

	/** 单色占位图 */
	private static byte[] placeholder(int rgb) throws IOException {
		BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; y++)
			for (int x = 0; x < 48; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/** 深拷贝应答, 图片名换成绝对 URL */
	private Object urls(Object o, boolean pic) throws JSONException {
		if (o instanceof JSONObject) {
			JSONObject obj = (JSONObject) o, r = new JSONObject();
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String k = it.next();
				r.put(k, urls(obj.get(k), PIC_KEYS.contains(k)));
			}
			return r;
		}
		if (o instanceof JSONArray) {
			JSONArray r = new JSONArray();
			for (int i = 0; i < ((JSONArray) o).length(); i++)
				r.put(urls(((JSONArray) o).get(i), pic));
			return r;
		}
		if (pic && o instanceof String && !((String) o).isEmpty() && !((String) o).startsWith("http"))
			return getBaseUrl() + "img/" + o + ".png";
		return o;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int code = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body = null;
		try {
			if (path.startsWith("/img/") && path.endsWith(".png")) {
				synchronized (this) {
					body = mImages.get(path.substring(5, path.length() - 4));
				}
				type = "image/png";
			} else {
				Map<String, String> params = new HashMap<String, String>();
				for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
					int eq = pair.indexOf('=');
					if (!pair.isEmpty())
						params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
								eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
				}
				synchronized (this) {
					mParams = params;
					Object reply = dispatch(path.substring(1));
					if (reply != null)
						body = urls(reply, false).toString().getBytes(UTF_8);
				}
			}
			if (body == null) {
				code = 404;
				type = "text/plain; charset=UTF-8";
				body = ("Not found: " + path).getBytes(UTF_8);
			}
		} catch (Exception e) {
			if (!(e instanceof Fail))
				e.printStackTrace();
			code = 400;
			type = "text/plain; charset=UTF-8";
			body = (e instanceof Fail ? e.getMessage() : "参数错误: " + e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ---- 参数与数据的小工具 ----

	/** 参数值 (也接受带尾部空格的键), 没有则 "" */
	private String p(String key) {
		String v = mParams.get(key);
		if (v == null)
			v = mParams.get(key + " ");
		return v == null ? "" : v;
	}

	private int pi(String key) {
		return Integer.parseInt(p(key).trim());
	}

	private static <T> T need(T o, String msg) {
		if (o == null)
			throw new Fail(msg);
		return o;
	}

	private JSONArray t(String table) throws JSONException {
		return mDb.getJSONArray(table);
	}

	/** key 为 null 时取全部 */
	private List<JSONObject> rows(String table, String key, String value) throws JSONException {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < t(table).length(); i++)
			if (key == null || t(table).getJSONObject(i).optString(key).equals(value))
				list.add(t(table).getJSONObject(i));
		return list;
	}

	private JSONObject row(String table, String key, String value) throws JSONException {
		List<JSONObject> list = rows(table, key, value);
		return list.isEmpty() ? null : list.get(0);
	}

	private int delete(String table, Predicate<JSONObject> cond) throws JSONException {
		int n = 0;
		for (int i = t(table).length() - 1; i >= 0; i--)
			if (cond.test(t(table).getJSONObject(i))) {
				t(table).remove(i);
				n++;
			}
		return n;
	}

	private String nextId(String table, String key) throws JSONException {
		int max = 0;
		for (JSONObject o : rows(table, null, null))
			max = Math.max(max, Integer.parseInt(o.getString(key)));
		return String.valueOf(max + 1);
	}

	/** strStartNumber..strEndNumber (从 1 起, 含两端) 的行 */
	private JSONArray page(List<JSONObject> list) {
		int from = p("strStartNumber").isEmpty() ? 1 : pi("strStartNumber");
		int to = p("strEndNumber").isEmpty() ? list.size() : pi("strEndNumber");
		JSONArray r = new JSONArray();
		for (int i = Math.max(from, 1); i <= Math.min(to, list.size()); i++)
			r.put(list.get(i - 1));
		return r;
	}

	private static Set<String> csv(String s) {
		Set<String> set = new HashSet<String>();
		for (String v : s.split(","))
			if (!v.trim().isEmpty())
				set.add(v.trim());
		return set;
	}

	private static String money(BigDecimal b) {
		return b.setScale(2, RoundingMode.HALF_UP).toPlainString();
	}

	private static BigDecimal dec(JSONObject o, String key) {
		return new BigDecimal(o.optString(key, "0"));
	}

	private static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
	}

	/** 新的在前 (CreateTime, 其次 id) */
	private static void newestFirst(List<JSONObject> list, String idKey) {
		list.sort(Comparator.comparing((JSONObject o) -> o.optString("CreateTime"))
				.thenComparing(o -> Integer.parseInt(o.optString(idKey, "0"))).reversed());
	}

	private JSONObject user() throws JSONException {
		return need(row("users", "UserId", p("strUserId")), "用户不存在");
	}

	/** {商品, SKU}, 没有则 null */
	private JSONObject[] sku(String skuId) throws JSONException {
		for (JSONObject product : rows("products", null, null))
			for (int i = 0; i < product.getJSONArray("SKUs").length(); i++)
				if (product.getJSONArray("SKUs").getJSONObject(i).getString("ProductSKUId").equals(skuId))
					return new JSONObject[] { product, product.getJSONArray("SKUs").getJSONObject(i) };
		return null;
	}

	/** GetProductSKUInfo 的一行 */
	private JSONObject skuInfo(JSONObject[] ps) throws JSONException {
		JSONObject product = ps[0];
		JSONArray pics = new JSONArray();
		pics.put(new JSONObject().put("Position", "1").put("ShowOrder", 0)
				.put("ProductPictureUrl", product.getString("ThumbnailsUrl")));
		for (int i = 0; i < product.getJSONArray("Pictures").length(); i++)
			pics.put(new JSONObject().put("Position", "2").put("ShowOrder", i + 1)
					.put("ProductPictureUrl", product.getJSONArray("Pictures").getString(i)));
		JSONObject sku = new JSONObject(ps[1].toString());
		JSONArray values = (JSONArray) sku.remove("Values");
		sku.put("ProductId", product.getString("ProductId")).put("CustomsCharges", product.getString("CustomsCharges"))
				.put("ProductDesc", product.getString("ProductDesc"));
		JSONArray attrs = new JSONArray();
		for (int i = 0; i < values.length(); i++)
			for (int a = 0; a < product.getJSONArray("ShopAttribute").length(); a++) {
				JSONObject attr = product.getJSONArray("ShopAttribute").getJSONObject(a);
				for (int v = 0; v < attr.getJSONArray("ShopAttributeValues").length(); v++) {
					JSONObject value = attr.getJSONArray("ShopAttributeValues").getJSONObject(v);
					if (value.getString("ShopAttributeValuesId").equals(values.getString(i)))
						attrs.put(new JSONObject().put("AttributeType", "2")
								.put("AttributeName", attr.getString("AttributeName")).put("ValueStr", value.getString("ValueStr")));
				}
			}
		return new JSONObject().put("ProductId", product.getString("ProductId")).put("ProductPicture", pics)
				.put("ProductSKU", sku).put("ProductSKUAttribute", attrs);
	}

	/** 商品列表的一行 (首个 SKU) */
	private static JSONObject listRow(JSONObject product) throws JSONException {
		JSONObject sku = product.getJSONArray("SKUs").getJSONObject(0);
		int sales = 0;
		for (int i = 0; i < product.getJSONArray("SKUs").length(); i++)
			sales += product.getJSONArray("SKUs").getJSONObject(i).getInt("CumulativeSales");
		return new JSONObject().put("ProductSKUId", sku.getString("ProductSKUId"))
				.put("ProductSKUName", sku.getString("ProductSKUName")).put("CumulativeSales", sales)
				.put("ScanPrice", sku.getString("ScanPrice")).put("MarketPrice", sku.getString("MarketPrice"))
				.put("ProductPicture", product.getString("ThumbnailsUrl"));
	}

	/** 商户 + 保税/便利 的商品 */
	private List<JSONObject> shopProducts() throws JSONException {
		List<JSONObject> list = rows("products", "MerchantId", p("strUserId"));
		if (!p("strIsFreeShipping").isEmpty())
			list.removeIf(o -> !o.optString("IsFreeShipping").equals(p("strIsFreeShipping")));
		return list;
	}

	private List<JSONObject> cart(String userId) throws JSONException {
		return rows("cart", "UserId", userId);
	}

	/** 购物车数量增减 (<=0 删除该行) */
	private void addToCart(String userId, String skuId, int delta) throws JSONException {
		need(sku(skuId), "商品不存在");
		JSONObject row = null;
		for (JSONObject c : cart(userId))
			if (c.getString("ProductSKUId").equals(skuId))
				row = c;
		if (row == null && delta > 0)
			t("cart").put(new JSONObject().put("UserId", userId).put("ProductSKUId", skuId).put("Quantity", delta));
		else if (row != null)
			row.put("Quantity", row.getInt("Quantity") + delta);
		delete("cart", o -> o.optInt("Quantity") <= 0);
	}

	private static void setOrderAddress(JSONObject order, JSONObject addr) throws JSONException {
		order.put("Consignee", addr == null ? "" : addr.getString("CargoReceiverName"))
				.put("Mobile", addr == null ? "" : addr.getString("MobilePhone"))
				.put("Province", addr == null ? "" : addr.getString("Province"))
				.put("City", addr == null ? "" : addr.getString("City"))
				.put("County", addr == null ? "" : addr.getString("County"))
				.put("Address", addr == null ? "" : addr.getString("DetailAddress"));
	}

	/** 订单行的 {商品, SKU} */
	private JSONObject[] orderSku(JSONObject item) throws JSONException {
		return need(sku(item.getString("ProductSKUId")), "商品不存在");
	}

	/** 一行的税额, 按显示的两位小数; 订单税额等于各行之和 */
	private BigDecimal tax(JSONObject product, BigDecimal price, int count) {
		return price.multiply(BigDecimal.valueOf(count)).multiply(dec(product, "CustomsCharges")).setScale(2, RoundingMode.HALF_UP);
	}

	/** 订单头: 订单的字段加上金额 */
	private JSONObject orderHead(JSONObject order) throws JSONException {
		JSONObject head = new JSONObject(order.toString());
		head.remove("Products");
		head.remove("UserId");
		BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
		JSONArray items = order.getJSONArray("Products");
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			BigDecimal price = dec(item, "ProductPrice");
			amount = amount.add(price.multiply(BigDecimal.valueOf(item.getInt("BuyCount"))));
			tax = tax.add(tax(orderSku(item)[0], price, item.getInt("BuyCount")));
		}
		BigDecimal total = amount.add(tax).add(dec(order, "ShipFee"));
		return head.put("ProductAmount", money(amount)).put("TaxAmount", money(tax)).put("OrderAmount", money(total))
				.put("SurplusMoney", money("0".equals(order.getString("PayStatus")) ? total : BigDecimal.ZERO));
	}

	/** 可退数量: 已完成订单的购买数减去已退数 */
	private int retractable(JSONObject order, JSONObject item) throws JSONException {
		if (!"1".equals(order.getString("PayStatus")) || !"6".equals(order.getString("OrderStatus")))
			return 0;
		int n = item.getInt("BuyCount");
		for (JSONObject r : rows("returns", "OrderId", order.getString("OrderId")))
			if (r.getString("ProductSKUId").equals(item.getString("ProductSKUId")))
				n -= r.getInt("ReturnCount");
		return Math.max(n, 0);
	}

	/** 订单分组: "1" 待付款, "2" 待发货, "3" 待收货, 其他 "" */
	private static String orderGroup(JSONObject order) {
		String pay = order.optString("PayStatus"), status = order.optString("OrderStatus");
		if ("0".equals(pay))
			return "1";
		if ("1".equals(pay) && "0".equals(status))
			return "2";
		if ("1".equals(pay) && "1".equals(status))
			return "3";
		return "";
	}

	private JSONObject userOrder(String orderId) throws JSONException {
		JSONObject order = need(row("orders", "OrderId", orderId), "订单不存在");
		if (!order.getString("UserId").equals(p("strUserId")))
			throw new Fail("订单不存在");
		return order;
	}

	private void fillAddress(JSONObject addr) throws JSONException {
		addr.put("CargoReceiverName", p("strCargoReceiverName")).put("MobilePhone", p("strMobilePhone"))
				.put("Province", p("strProvince")).put("City", p("strCity")).put("County", p("strCounty"))
				.put("DetailAddress", p("strDetailAddress")).put("IsDefault", "1".equals(p("strIsDefault")) ? "True" : "False");
		if ("1".equals(p("strIsDefault")))
			for (JSONObject other : rows("addresses", "UserId", p("strUserId")))
				if (other != addr)
					other.put("IsDefault", "False");
	}

	private JSONObject userAddress() throws JSONException {
		for (JSONObject a : rows("addresses", "UserId", p("strUserId")))
			if (a.getString("UserAddressID").equals(p("strUserAddressId")))
				return a;
		throw new Fail("地址不存在");
	}

	/** 保存上传的 Base64 图片, 返回图片名 */
	private String upload(String base64, String prefix) {
		if (base64.isEmpty())
			throw new Fail("图片为空");
		String name = prefix + "_" + (++mUploadSeq);
		mImages.put(name, Base64.getMimeDecoder().decode(base64));
		return name;
	}

	private static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8)))
				sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static double distanceKm(double lng1, double lat1, double lng2, double lat2) {
		double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	// ---- 各方法 ----

	/** 执行一个方法; 未知的方法返回 null */
	private Object dispatch(String route) throws JSONException {
		JSONArray ok = new JSONArray();
		String uid = p("strUserId");
		switch (route) {
		// ---- 用户 ----
		case "UserManage/GetUserInfo": {
			JSONObject u = row("users", "RegisterPhone", p("strRegisterPhone"));
			if (u == null || !u.getString("Password").equals(p("strPassword")))
				return ok;
			return ok.put(new JSONObject().put("UserId", u.getString("UserId")).put("RegisterPhone", u.getString("RegisterPhone"))
					.put("NickName", u.getString("NickName")).put("HeadPortrait", u.getString("HeadPortrait"))
					.put("UserLevel", u.getInt("UserLevel")));
		}
		case "UserManage/CheckRegisterPhone":
			if (row("users", "RegisterPhone", p("strNewRegisterPhone")) != null)
				throw new Fail("该手机号已注册");
			return ok;
		case "UserManage/RegisterUser": {
			String phone = p("strNewRegisterPhone");
			if (phone.isEmpty() || p("strPassword").isEmpty())
				throw new Fail("手机号或密码为空");
			if (row("users", "RegisterPhone", phone) != null)
				throw new Fail("该手机号已注册");
			t("users").put(new JSONObject().put("UserId", nextId("users", "UserId")).put("RegisterPhone", phone)
					.put("Password", p("strPassword")).put("NickName", "用户" + phone.substring(Math.max(0, phone.length() - 4)))
					.put("HeadPortrait", mDb.getJSONObject("defaults").getString("HeadPortrait")).put("UserLevel", 0)
					.put("RealNameAuthe", "0").put("IDCard", "").put("RealName", "").put("IDFrontPic", "").put("IDBackPic", ""));
			return ok;
		}
		case "UserManage/ResetCustomerPassword": {
			JSONObject u = need(row("users", "RegisterPhone", p("strRegisterPhone")), "该手机号未注册");
			if (p("strPassword").isEmpty())
				throw new Fail("密码为空");
			u.put("Password", p("strPassword"));
			return ok;
		}
		case "UserManage/ChangePassword": {
			JSONObject u = user();
			if (!u.getString("Password").equals(p("strOldPassword")))
				throw new Fail("原密码错误");
			if (p("strNewPassword").isEmpty())
				throw new Fail("密码为空");
			u.put("Password", p("strNewPassword"));
			return ok;
		}
		case "UserManage/UpdateRegisterPhone": {
			JSONObject u = user();
			if (p("strNewRegisterPhone").isEmpty() || row("users", "RegisterPhone", p("strNewRegisterPhone")) != null)
				throw new Fail("该手机号已注册");
			u.put("RegisterPhone", p("strNewRegisterPhone"));
			return ok;
		}
		case "UserManage/UpdatePortrait":
			user().put("HeadPortrait", upload(p("strHeadPortrait"), "portrait"));
			return ok;
		case "UserManage/GetRealIdentity": {
			JSONObject u = row("users", "UserId", uid);
			JSONObject r = new JSONObject().put("RealNameAuthe", "0");
			for (String k : new String[] { "IDCard", "RealName", "IDFrontPic", "IDBackPic" })
				r.put(k, u == null ? "" : u.getString(k));
			if (u != null)
				r.put("RealNameAuthe", u.getString("RealNameAuthe"));
			return ok.put(r);
		}
		case "UserManage/SubmitRealIdentity": {
			JSONObject u = user();
			if (p("strIDCard").isEmpty() || p("strRealName").isEmpty())
				throw new Fail("身份证号或姓名为空");
			u.put("IDCard", p("strIDCard")).put("RealName", p("strRealName"))
					.put("IDFrontPic", upload(p("strIDFrontPic"), "idfront")).put("IDBackPic", upload(p("strIDBackPic"), "idback"))
					.put("RealNameAuthe", "1");
			return ok;
		}
		// ---- 加盟 ----
		case "UserFranchiseManage/SubmitFranchiseInfo":
			user();
			delete("franchises", o -> o.optString("UserId").equals(uid));
			t("franchises").put(new JSONObject().put("UserId", uid).put("Contact", p("strContact")).put("Phone", p("strPhone"))
					.put("BusinessMode", p("strBusinessMode")).put("MainBusiness", p("strMainBusiness"))
					.put("StoreCount", p("strStoreCount")).put("AnnualTurnover", p("strAnnualTurnover")));
			return ok;
		case "UserFranchiseManage/GetFranchiseInfo":
			return new JSONObject().put("Result", row("franchises", "UserId", uid) != null ? 0 : 1);
		// ---- 商户、短信 ----
		case "OtherManage/GetMerchantList": {
			JSONArray shops = new JSONArray();
			for (JSONObject s : rows("shops", null, null)) {
				if (!p("strLongitude").isEmpty() && !p("strLatitude").isEmpty() && distanceKm(Double.parseDouble(p("strLongitude")),
						Double.parseDouble(p("strLatitude")), s.getDouble("Longitude"), s.getDouble("Latitude")) > 5)
					continue;
				JSONObject r = new JSONObject();
				for (String k : new String[] { "MerchantId", "MerchantName", "MerchantAddress", "MerchantMobile",
						"MerchantContact", "MerchantThumbnail" })
					r.put(k, s.getString(k));
				shops.put(r);
			}
			return new JSONObject().put("ShopNumber", shops.length()).put("Shops", shops);
		}
		case "OtherManage/SendCheckMessage":
			if (p("strPhone").isEmpty())
				throw new Fail("手机号为空");
			System.out.println("SMS to " + p("strPhone") + ": " + p("strMessage"));
			mSentMessages.add(new String[] { p("strPhone"), p("strMessage") });
			return ok;
		case "ShopManage/GetMerchantInfo": {
			JSONObject s = row("shops", "MerchantId", uid.trim());
			return s == null ? ok : ok.put(new JSONObject().put("MerchantId", s.getString("MerchantId")));
		}
		// ---- 商品 ----
		case "PurchaseManage/GetProductCatorgory": {
			List<JSONObject> list = rows("categories", "MerchantId", uid);
			if (!p("strIsFreeShipping").isEmpty())
				list.removeIf(o -> !o.optString("IsFreeShipping").equals(p("strIsFreeShipping")));
			return new JSONArray(list);
		}
		case "PurchaseManage/GetProductSKUInfo": {
			JSONObject[] ps = sku(p("strProductSKUId"));
			return ps == null ? ok : ok.put(skuInfo(ps));
		}
		case "ProductManage/GetScanProductSKU":
			for (JSONObject product : rows("products", "MerchantId", uid))
				for (int i = 0; i < product.getJSONArray("SKUs").length(); i++)
					if (product.getJSONArray("SKUs").getJSONObject(i).getString("ProductSKUCode").equals(p("strProductSKUCode")))
						return ok.put(skuInfo(new JSONObject[] { product, product.getJSONArray("SKUs").getJSONObject(i) }));
			return ok;
		case "ProductManage/GetProductAttribute": {
			String skuId = p("strproductSKUId").isEmpty() ? p("strProductSKUId") : p("strproductSKUId");
			JSONObject[] ps = sku(skuId);
			return ps == null ? ok : ok.put(new JSONObject().put("ProductId", ps[0].getString("ProductId"))
					.put("ShopAttribute", ps[0].getJSONArray("ShopAttribute")));
		}
		case "ProductManage/GetSpecialProductSKU": {
			JSONObject product = need(row("products", "ProductId", p("strProductId")), "商品不存在");
			Set<String> wanted = csv(p("strAttribute"));
			for (int i = 0; i < product.getJSONArray("SKUs").length(); i++) {
				JSONObject sku = product.getJSONArray("SKUs").getJSONObject(i);
				Set<String> values = new HashSet<String>();
				for (int v = 0; v < sku.getJSONArray("Values").length(); v++)
					values.add(sku.getJSONArray("Values").getString(v));
				if (values.containsAll(wanted))
					return skuInfo(new JSONObject[] { product, sku });
			}
			throw new Fail("没有该规格的商品");
		}
		case "ProductManage/GetProductComment": {
			JSONObject[] ps = sku(p("strProductSKUId"));
			return ps == null ? ok : ps[0].getJSONArray("Comments");
		}
		case "ProductManage/GetProductList": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject product : shopProducts())
				if (p("strProductCategoryId").isEmpty() || product.getString("ProductCategoryId").equals(p("strProductCategoryId")))
					rows.add(listRow(product));
			return page(rows);
		}
		case "ProductManage/GetProductSearchList": {
			JSONObject cond = p("strSearchCondition").trim().isEmpty() ? new JSONObject() : new JSONObject(p("strSearchCondition"));
			String keyword = p("strSearch").trim().toLowerCase(), category = cond.optString("ProductCategoryId");
			Set<String> brands = csv(cond.optString("BrandName"));
			List<JSONObject> rows = new ArrayList<JSONObject>();
			for (JSONObject product : shopProducts()) {
				JSONObject r = listRow(product);
				BigDecimal price = dec(r, "ScanPrice");
				if (!product.getString("ProductName").toLowerCase().contains(keyword)
						|| !brands.isEmpty() && !brands.contains(product.getString("BrandName"))
						|| !category.isEmpty() && !category.equals(product.getString("ProductCategoryId"))
						|| !cond.optString("MinPrice").isEmpty() && price.compareTo(dec(cond, "MinPrice")) < 0
						|| !cond.optString("MaxPrice").isEmpty() && price.compareTo(dec(cond, "MaxPrice")) > 0)
					continue;
				rows.add(r);
			}
			String[] order = cond.optString("Orderby").trim().split("\\s+");
			if (!order[0].isEmpty()) {
				Comparator<JSONObject> c = Comparator.comparing(o -> dec(o, order[0]));
				rows.sort(order.length > 1 && "desc".equalsIgnoreCase(order[1]) ? c.reversed() : c);
			}
			return page(rows);
		}
		case "ProductManage/GetSearchWordList":
			return t("searchWords");
		case "BrandManage/GetBrandList":
			return t("brands");
		// ---- 购物车 ----
		case "ShoppingCartManage/GetShoppingCartInfo": {
			List<JSONObject> rows = new ArrayList<JSONObject>();
			int total = 0;
			for (JSONObject c : cart(uid)) {
				JSONObject[] ps = sku(c.getString("ProductSKUId"));
				int qty = c.getInt("Quantity");
				total += qty;
				rows.add(new JSONObject().put("ProductSKUId", ps[1].getString("ProductSKUId"))
						.put("ProductSKUName", ps[1].getString("ProductSKUName")).put("Quantity", qty)
						.put("SellPrice", ps[1].getString("ScanPrice")).put("MarketPrice", ps[1].getString("MarketPrice"))
						.put("ProductTaxMoney", money(tax(ps[0], dec(ps[1], "ScanPrice"), qty)))
						.put("WarehouseId", ps[0].getString("WarehouseId")).put("WarehouseName", ps[0].getString("WarehouseName"))
						.put("ThumbnailsUrl", ps[0].getString("ThumbnailsUrl"))
						.put("CustomerInitiaQuantity", ps[1].getInt("CustomerInitiaQuantity"))
						.put("CustomerRecruitment", ps[1].getInt("CustomerRecruitment")));
			}
			if (rows.isEmpty())
				return ok;
			return ok.put(new JSONObject().put("ShoppingCart", page(rows))
					.put("TotalShoppingCart", new JSONArray().put(new JSONObject().put("TotalQuantity", total))));
		}
		case "ShoppingCartManage/AddShoppingCartInfo":
			user();
			if (pi("strNumber") <= 0)
				throw new Fail("数量有误");
			addToCart(uid, p("strProductSKUId"), pi("strNumber"));
			return ok;
		case "ShoppingCartManage/UpdateShoppingCartInfo":
			user();
			addToCart(uid, p("strProductSKUId"), pi("strNumber"));
			return ok;
		case "ShoppingCartManage/DeleteShoppingCartInfo": {
			Set<String> ids = csv(p("strProductSKUId"));
			delete("cart", o -> o.optString("UserId").equals(uid) && ids.contains(o.optString("ProductSKUId")));
			return ok;
		}
		case "ShoppingCartManage/SubmitShoppingCartInfo": {
			user();
			List<JSONObject> items = new ArrayList<JSONObject>();
			for (JSONObject c : cart(uid))
				if (sku(c.getString("ProductSKUId"))[0].getString("WarehouseId").equals(p("strWarehouseId")))
					items.add(c);
			if (items.isEmpty())
				throw new Fail("购物车中没有该仓库的商品");
			List<JSONObject> addresses = rows("addresses", "UserId", uid);
			JSONObject addr = addresses.isEmpty() ? null : addresses.get(0);
			for (JSONObject a : addresses)
				if ("True".equals(a.getString("IsDefault")))
					addr = a;
			String id = nextId("orders", "OrderId");
			JSONArray products = new JSONArray();
			for (JSONObject c : items)
				products.put(new JSONObject().put("ProductSKUId", c.getString("ProductSKUId")).put("BuyCount", c.getInt("Quantity"))
						.put("ProductPrice", sku(c.getString("ProductSKUId"))[1].getString("ScanPrice")));
			JSONObject order = new JSONObject().put("OrderId", id)
					.put("OrderSn", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + String.format("%04d", Integer.parseInt(id) % 10000))
					.put("UserId", uid).put("PayStatus", "0").put("OrderStatus", "0").put("CreateTime", now());
			setOrderAddress(order, addr);
			t("orders").put(order.put("ShipFee", "0.00").put("Products", products));
			delete("cart", items::contains);
			return new JSONObject().put("OrderId", id);
		}
		// ---- 订单 ----
		case "OrdersManage/GetCustomerOrderTotal": {
			int[] n = new int[4];
			for (JSONObject o : rows("orders", "UserId", uid))
				if (!orderGroup(o).isEmpty())
					n[Integer.parseInt(orderGroup(o))]++;
			return new JSONObject().put("ToPayTotal", n[1]).put("ToSendTotal", n[2]).put("ToReceiveTotal", n[3]);
		}
		case "OrdersManage/GetCustomerOrderList": {
			String status = p("strOrderStatus");
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject o : rows("orders", "UserId", uid))
				if (status.isEmpty() || "0".equals(status) || status.equals(orderGroup(o)))
					list.add(orderHead(o));
			newestFirst(list, "OrderId");
			return new JSONArray(list);
		}
		case "OrdersManage/GetOrderDetail": {
			JSONObject order = row("orders", "OrderId", p("strOrderId"));
			if (order == null)
				return ok;
			JSONArray products = new JSONArray();
			for (int i = 0; i < order.getJSONArray("Products").length(); i++) {
				JSONObject item = order.getJSONArray("Products").getJSONObject(i);
				JSONObject[] ps = orderSku(item);
				products.put(new JSONObject().put("OrderId", order.getString("OrderId"))
						.put("ProductSKUId", item.getString("ProductSKUId")).put("ProductSKUName", ps[1].getString("ProductSKUName"))
						.put("ProductPrice", item.getString("ProductPrice")).put("BuyCount", String.valueOf(item.getInt("BuyCount")))
						.put("ProductTaxMoney", money(tax(ps[0], dec(item, "ProductPrice"), item.getInt("BuyCount"))))
						.put("ThumbnailsUrl", ps[0].getString("ThumbnailsUrl"))
						.put("RetractableCount", String.valueOf(retractable(order, item))));
			}
			return ok.put(new JSONObject().put("Orders", new JSONArray().put(orderHead(order))).put("OrderProducts", products));
		}
		case "OrdersManage/UpdateOrderAddress": {
			JSONObject order = userOrder(p("strOrder"));
			JSONObject addr = null;
			for (JSONObject a : rows("addresses", "UserId", uid))
				if (a.getString("UserAddressID").equals(p("UserAddressId")))
					addr = a;
			setOrderAddress(order, need(addr, "地址不存在"));
			return ok;
		}
		case "OrdersManage/GetReturnOrderList": {
			List<JSONObject> list = new ArrayList<JSONObject>();
			for (JSONObject r : rows("returns", "UserId", uid)) {
				JSONObject[] ps = sku(r.getString("ProductSKUId"));
				list.add(new JSONObject(r.toString()).put("OrderSn", row("orders", "OrderId", r.getString("OrderId")).getString("OrderSn"))
						.put("ProductSKUName", ps == null ? "" : ps[1].getString("ProductSKUName")));
			}
			newestFirst(list, "ReturnOrderId");
			return new JSONArray(list);
		}
		case "OrdersManage/SubmitReturnOrder": {
			JSONObject order = userOrder(p("strOrderId")), item = null;
			for (int i = 0; i < order.getJSONArray("Products").length(); i++)
				if (order.getJSONArray("Products").getJSONObject(i).getString("ProductSKUId").equals(p("strProductSKUId")))
					item = order.getJSONArray("Products").getJSONObject(i);
			need(item, "订单中没有该商品");
			int count = pi("strReturnCount");
			if (count < 1 || count > retractable(order, item))
				throw new Fail("退货数量有误");
			t("returns").put(new JSONObject().put("ReturnOrderId", nextId("returns", "ReturnOrderId")).put("UserId", uid)
					.put("OrderId", order.getString("OrderId")).put("ProductSKUId", item.getString("ProductSKUId"))
					.put("ReturnCount", count).put("Status", "1")
					.put("ReturnMoney", money(dec(item, "ProductPrice").multiply(BigDecimal.valueOf(count))))
					.put("CreateTime", now()).put("FinishTime", "").put("ReturnOrderReason", p("strReturnOrderReason")));
			return ok;
		}
		case "WxPayManage/CreateWeixinOrder": {
			JSONObject order = userOrder(p("strOrderId"));
			if (!"0".equals(order.getString("PayStatus")))
				throw new Fail("订单已支付");
			String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
			String nonce = md5(order.getString("OrderId") + timestamp + System.nanoTime());
			String prepayId = "wx" + timestamp + order.getString("OrderSn");
			String partnerId = "YOUR_WECHAT_PARTNER_ID";
			String sign = md5("appid=YOUR_WECHAT_APP_ID&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + partnerId
					+ "&prepayid=" + prepayId + "&timestamp=" + timestamp).toUpperCase();
			return ok.put(new JSONObject().put("partnerid", partnerId).put("package", "Sign=WXPay").put("noncestr", nonce)
					.put("timestamp", timestamp).put("prepayid", prepayId).put("sign", sign));
		}
		// ---- 地址 ----
		case "AddressManage/GetAddress":
			return new JSONArray(rows("addresses", "UserId", uid));
		case "AddressManage/AddAddress": {
			user();
			JSONObject addr = new JSONObject().put("UserAddressID", nextId("addresses", "UserAddressID")).put("UserId", uid);
			fillAddress(addr);
			t("addresses").put(addr);
			return ok;
		}
		case "AddressManage/UpdateAddress":
			fillAddress(userAddress());
			return ok;
		case "AddressManage/DeleteAddress": {
			JSONObject addr = userAddress();
			delete("addresses", o -> o == addr);
			return ok;
		}
		// ---- 消息、资讯 ----
		case "MessageManage/GetMessageInfo": {
			List<JSONObject> list = rows("messages", "UserId", uid);
			newestFirst(list, "MessageId");
			list.sort(Comparator.comparing(o -> "2".equals(o.optString("MessageStatus"))));
			return page(list);
		}
		case "MessageManage/GetMessageDetial": {
			JSONObject m = row("messages", "MessageId", p("strMessageId"));
			return m == null ? ok : ok.put(m);
		}
		case "MessageManage/DeleteMessageInfo": {
			Set<String> ids = csv(p("strMessageIds"));
			delete("messages", o -> o.optString("UserId").equals(uid) && ids.contains(o.optString("MessageId")));
			return ok;
		}
		case "MessageManage/UpdateMessageStatus": {
			Set<String> ids = csv(p("strMessageIds"));
			for (JSONObject m : rows("messages", "UserId", uid))
				if (ids.contains(m.getString("MessageId")))
					m.put("MessageStatus", "2");
			return ok;
		}
		case "NewsManage/GetNewsList": {
			List<JSONObject> list = rows("news", "NewsClass", p("strNewsClass"));
			list.sort(Comparator.comparingInt(o -> o.optInt("NewsOrder")));
			return new JSONArray(list);
		}
		case "NewsManage/GetDetailNews": {
			JSONObject n = row("news", "NewsId", p("strNewsId"));
			return n == null ? ok : ok.put(n);
		}
		default:
			return null;
		}
	}
}
