/*
 * Turns the public methods of a bean object or class into guest flavors named
 * "<beanName>_<methodName>", with overloads sharing one flavor. To run a dish it picks an overload
 * whose parameter names all appear as dish elements, converts each argument and invokes it. A
 * non-null result is stored in the table environment under the name given by "@into". setBean must
 * run before help, have or getFlavors, because flavors stays null until then.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.EasyJson;
import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.MyEscaper;
import com.github.dormevel.common.NGException;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.common.XStreamUtil;
import com.github.dormevel.dish_parser.IDish;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/***
 * A guest understands a bean.
 *
 */
class GuestBean extends AbstractSimpleGuest {
	private static final String KEY_INTO = "@into";
	private static final String BEAN_NAME_SEPARATOR = "_";
	private Object bean = null;
	private Class<?> classBean = null;
	private Map<String, Set<Method>> flavors = null;
	private String name = null;
	private boolean isClass = false;

	/**
	 * The separator joins bean and method names, e.g. bean "calc" and method "add" give flavor
	 * "calc_add", so bean names may not contain it.
	 */
	GuestBean(String name) throws NGException {
		if (name.contains(BEAN_NAME_SEPARATOR))
			throw new NGException("Bean name cannot contain '" + BEAN_NAME_SEPARATOR + "'");
		this.name = name;
	}

	/**
	 * A Class argument is instantiated with its no-arg constructor; if that fails, the class
	 * itself is kept and its methods are invoked with a null receiver, as static methods.
	 */
	void setBean(Object bean) throws NGException {

		Class<?> c = null;
		if (bean instanceof Class) {
			c=(Class)bean;
			try {
				bean = c.newInstance();
				isClass = false;
			} catch (Exception e) {
				this.classBean = c;
				isClass = true;
			}
		}

		Map<String, Set<Method>> fs = new HashMap<String, Set<Method>>();
		Method[] publicMethods = isClass ? classBean.getMethods() : bean.getClass().getMethods();
		for (Method method : publicMethods) {
			String mn = method.getName();
			String fn = name + BEAN_NAME_SEPARATOR + mn;
			if (!fs.containsKey(fn))
				fs.put(fn, new HashSet<Method>(1));
			fs.get(fn).add(method);
		}

		if (fs.size() <= 0)
			throw new NGException("Invalid bean: " + bean.getClass().toString());

		this.bean = bean;
		flavors = fs;
	}

	public Object getBean() {
		return bean;
	}
	
	public String getName() {
		return name;
	}

	@Override
	public String help(String flavor) {
		String help = "\r\n";
		if (!flavors.containsKey(flavor)) {
			return help;
		}

		Set<Method> ms = flavors.get(flavor);
		for (Method m : ms) {
			help += "  ";
			help += flavor;
			help += " ";

			Parameter[] ps = m.getParameters();
			for (Parameter p : ps) {
				help += p.getName();
				help += "=";
				help += "<" + p.getType().getSimpleName() + ">";
				help += " ";
			}

			if (!void.class.equals(m.getReturnType()) && !Void.class.equals(m.getReturnType())) {
				help += KEY_INTO;
				help += "=";
				help += "variableName";
				help += " ";
			}

			help += ";";
			help += "\r\n";
		}
		return help;
	}

	@Override
	public Feedback have(IDish dish) {
		try {
			String fn = dish.getFlavor().getFlavorName();
			if (!flavors.containsKey(fn)) {
				return Feedback.yaki("Invalid flavor: " + fn);
			}
			MyMethod mm = getExactMatchingMethod(fn, dish);
			if (null == mm)
				return Feedback.yaki("No matching method for " + dish.toString());
			Object r = isClass ? mm.method.invoke(null, mm.args) : mm.method.invoke(getBean(), mm.args);
			if (null == r)
				return Feedback.yami();

			String var = dish.getStringElement(KEY_INTO);
			var = dynamic(var);
			myTable.getMyEnvironment().put(var, r);
			return Feedback.yami();
		} catch (Exception e) {
			return Feedback.yaki(e.getMessage());
		}
	}

	private MyMethod getExactMatchingMethod(final String fn, final IDish dish) {
		int pc = dish.size();
		if (dish.containsElement(KEY_INTO))
			pc--;

		Set<Method> ms = flavors.get(fn);
		Set<Method> candidates = new HashSet<Method>(1);

		for (Method m : ms) {
			if (pc != m.getParameterCount())
				continue;
			boolean matches = true;
			for (Parameter p : m.getParameters()) {
				if (!dish.containsElement(p.getName())) {
					matches = false;
					break;
				}
			}
			if (matches)
				candidates.add(m);
		}
		candidateLoop: for (Method c : candidates) {
			Object[] pvs = new Object[c.getParameterCount()];
			int i = 0;
			for (Parameter p : c.getParameters()) {
				String spv = dynamic(dish.getStringElement(p.getName()));
				Object pv = null;
				if (myTable.getMyEnvironment().contains(spv)) {
					pv = myTable.getMyEnvironment().get(spv);
				} else {
					pv = spv;
				}
				if (pv.getClass().equals(p.getType())) {
					pvs[i++] = pv;
					continue;
				} else {
					spv = MyEscaper.unescape(spv);
					spv = StringTools.readOrReturn(spv);
					spv = dynamic(spv);
					Object o = null;
					try {
						o = EasyJson.readValue(spv, p.getType());
					} catch (Exception e) {
						try {
							o = XStreamUtil.readObjectFromString(spv);
						} catch (Exception e1) {
						}
					}
					if (null != o && o.getClass().equals(p.getType())) {
						pvs[i++] = o;
						continue;
					} else {
						continue candidateLoop;
					}
				}
			}
			return new MyMethod(c, pvs);
		}

		return null;
	}

	@Override
	public String[] getFlavors() {
		return new ArrayList<String>(flavors.keySet()).toArray(new String[flavors.size()]);
	}

	/**
	 * Pairs the chosen method with its already converted arguments.
	 */
	private class MyMethod {
		Method method = null;
		Object[] args = null;

		MyMethod(Method method, Object[] args) {
			this.method = method;
			this.args = args;
		}
	}
}
