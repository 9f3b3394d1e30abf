/*
 * Runs three bean commands on the table's environment: checkConstructors prints the public
 * constructor parameter lists of a class, invite brings an object or class onto the table, and
 * seeout removes a named bean. For invite, a name that is already an environment variable reuses
 * that value. Otherwise the name is loaded as a class and turned into one of three things: a
 * singleton from a static no-argument method, a new instance from a constructor whose parameters
 * all match dish elements, or the class object itself. Guests are then attached to the table
 * directly, and anything else is wrapped in a GuestBean under the @as name or a generated one.
 */
package com.github.dormevel.potluck;

import com.github.dormevel.common.EasyJson;
import com.github.dormevel.common.Feedback;
import com.github.dormevel.common.MyEscaper;
import com.github.dormevel.common.NGException;
import com.github.dormevel.common.StringTools;
import com.github.dormevel.common.XStreamUtil;
import com.github.dormevel.dish_parser.IDish;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * For managing beans.
 */
public class GuestBeans extends AbstractSimpleGuest {

	/**
	 * Counter appended to generated instance bean names, shared by every GuestBeans object; e.g.
	 * two unnamed ArrayList beans become ArrayList0 and ArrayList1, while class beans get no
	 * suffix.
	 */
	private static int seq = 0;

	private static final String FLAVOR_CHECK_CONSTRUCTORS = "checkConstructors";

	/**
	 * Bring a guest, a class or a new bean instance onto the table.
	 */
	private static final String FLAVOR_INVITE = "invite";

	/**
	 * Remove a bean by its variable name.
	 */
	private static final String FLAVOR_SEEOUT = "seeout";

	/**
	 * Call a static method to get an instance of the class.<br/>
	 */
	private static final String SINGLETON_METHOD = "singletonMethod";

	/**
	 * Set the name of the bean for reference in the script.
	 */
	private static final String KEY_AS = "@as";

	@Override
	public String help(String flavor) {
		String help = "\r\n";

		switch (flavor) {
		case GuestBeans.FLAVOR_INVITE:
			help += "invite <sub class of AbstractSimpleGuest>\r\n";
			help += "invite <static class name> [" + GuestBeans.KEY_AS + "=<static bean variable name>]\r\n";
			help += "invite <singleton class name> " + SINGLETON_METHOD + "=getInstance [" + GuestBeans.KEY_AS
					+ "=<static bean variable name>]\r\n";
			help += "invite <class name> [<argName1>=<beanName1>] [<argName2>=<beanName2>]... [" + GuestBeans.KEY_AS
					+ "=<newBeanName>]\r\n";
			break;

		case GuestBeans.FLAVOR_SEEOUT:
			help += "seeout <bean variable name>\r\n";
			break;

		case GuestBeans.FLAVOR_CHECK_CONSTRUCTORS:
			help += "look <class name>|<bean variable name>\r\n";
			break;
		default:
			break;
		}
		return help;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Feedback have(IDish dish) {
		// main and @as are removed before anything else so that getExactMatchingConstructor can
		// take dish.size() as the constructor argument count; leaving them in would make a
		// one-argument constructor need three elements.
		Object main = dish.removeElement("main");
		Object as = dish.removeElement(GuestBeans.KEY_AS);
		if (GuestBeans.FLAVOR_CHECK_CONSTRUCTORS.equals(dish.getFlavor().getFlavorName())) {
			/* Get all constructors */
			if (null == main) {
				return Feedback.yaki("Missing class name or variable name.");
			}

			String n = dynamic(main.toString());
			Class<?> c = null;
			// An environment variable wins over a class of the same name, so the class of the
			// bound value is inspected.
			if (myTable.getMyEnvironment().contains(n)) {
				//Get class according to the instance.
				c = myTable.getMyEnvironment().get(n).getClass();
			} else {
				//Get class through class name.
				try {
					c = Class.forName(n);
				} catch (Exception e) {
					return Feedback.yaki("Invalid class: " + n);
				}
			}

			try {
				Constructor<?>[] cons = c.getConstructors();
				// getConstructors lists only public constructors, so a class without one reports
				// this message as a failure.
				if (null == cons || 0 == cons.length) {
					throw new RuntimeException("No constructors found for class " + c.getName());
				}
				for (Constructor<?> con : cons) {
					// Prints one line per constructor, its parameters as reflection shows them;
					// this is the order and the names invite must supply.
					myTable.println(Arrays.asList(con.getParameters()).toString());
				}

				return Feedback.yami();
			} catch (Exception e) {
				return Feedback.yaki(e.getMessage());
			}

		} else if (GuestBeans.FLAVOR_INVITE.equals(dish.getFlavor().getFlavorName())) {
			if (null == main) {
				return Feedback.yaki("Missing class name or variable name.");
			}

			String n = dynamic(main.toString());
			Object o = null;
			boolean isClass = false;
			if (myTable.getMyEnvironment().contains(n)) {
				//Instance
				o = myTable.getMyEnvironment().get(n);
			} else {
				Class<?> c = null;
				try {
					c = Class.forName(n);
				} catch (Exception e) {
					return Feedback.yaki("Invalid class: " + n);
				}

				String singletonMethodName = dish.getStringElement(GuestBeans.SINGLETON_METHOD);
				if (!StringTools.isEmpty(singletonMethodName)) {
					try {
						Method singletonMethod = c.getDeclaredMethod(singletonMethodName);
						// getDeclaredMethod with no parameter types finds only a no-argument
						// method declared on this class itself, and the null receiver means it
						// must be static.
						o = singletonMethod.invoke(null, null);
					} catch (Exception e) {
						return Feedback.yaki("Invalid singleton method: " + singletonMethodName);
					}
				} else {
					// When no constructor matches, or the matched one throws, the class object
					// itself becomes the bean, e.g. for a class used only through static members.
					MyConstructor mcon = getExactMatchingConstructor(c, dish);
					if (null == mcon) {
						o = c;
						isClass = true;
					} else {
						try {
							o = mcon.con.newInstance(mcon.args);
						} catch (Exception e) {
							o = c;
							isClass = true;
						}
					}
				}
			}

			// Guests are handed the table instead of being wrapped, so @as has no effect for them.
			if (o instanceof AbstractSimpleGuest) {
				AbstractSimpleGuest g = (AbstractSimpleGuest) o;
				g.setMyTable(myTable);
			} else {
				/* set up a bean */
				String beanName = null == as ? "" : dynamic(as.toString());
				if (beanName.isEmpty()) {
					beanName = isClass ? ((Class<?>) o).getSimpleName()
							: o.getClass().getSimpleName() + (GuestBeans.seq++);
				}

				try {
					/* remove previous one, of which variable name equals bean name */
					this.myTable.seeout(beanName);
					GuestBean b = new GuestBean(beanName);
					b.setBean(o);
					b.setMyTable(myTable);
				} catch (NGException e) {
					return Feedback.yaki(e.getMessage());
				}
			}
		} else if (GuestBeans.FLAVOR_SEEOUT.equals(dish.getFlavor().getFlavorName())) {
			/* remove bean from variable */
			if (null == main) {
				return Feedback.yaki("Missing class name or variable name.");
			}

			String n = dynamic(main.toString());
			if (myTable.seeout(n)) {
				return Feedback.yami();
			} else {
				return Feedback.yaki("No such bean: " + n);
			}
		} else {
			return Feedback.yaki("Invalid command: " + dish.getFlavor().getFlavorName());
		}

		// Only invite reaches this point, after the guest or bean has been set up.
		return Feedback.yami();
	}

	/**
	 * Pairs a chosen constructor with its argument values in parameter order, ready for
	 * newInstance.
	 */
	private class MyConstructor {
		Constructor<?> con = null;
		Object[] args = null;

		MyConstructor(Constructor<?> con, Object[] args) {
			this.con = con;
			this.args = args;
		}
	}

	/**
	 * Tries each public constructor whose parameter count equals the remaining dish elements,
	 * looking up one element per parameter by its reflected name (arg0, arg1, ... when the class
	 * has no parameter-name metadata). The first candidate whose parameters all resolve wins;
	 * since candidates sit in a HashSet, which of several fitting constructors is chosen has no
	 * fixed order. Returns null when none fits.
	 */
	private MyConstructor getExactMatchingConstructor(Class<?> clazz, IDish dish) {
		int pc = dish.size();

		Constructor<?>[] cons = clazz.getConstructors();
		Set<Constructor<?>> candidates = new HashSet<>(1);
		for (Constructor<?> c : cons) {
			if (c.getParameterCount() == pc) {
				candidates.add(c);
			}
		}

		candidateLoop: for (Constructor<?> c : candidates) {
			Object[] pvs = new Object[c.getParameterCount()];
			int i = 0;

			Parameter[] ps = c.getParameters();
			for (Parameter p : ps) {
				String spv = dynamic(dish.getStringElement(p.getName()));
				Object pv = null;
				// A value naming an environment variable is replaced by that variable's object;
				// any other value stays as the literal string.
				if (myTable.getMyEnvironment().contains(spv)) {
					/*
					 * parameter value points to an instance with desired class matches
					 */
					pv = myTable.getMyEnvironment().get(spv);
				} else {
					/* parameter value is a literal */
					pv = spv;
				}

				// Exact class equality: a String literal fits only a String parameter, and a
				// subclass instance does not fit a parameter declared as its supertype or
				// interface.
				if (pv.getClass().equals(p.getType())) {
					pvs[i++] = pv;
				} else {
					spv = MyEscaper.unescape(spv);
					spv = StringTools.readOrReturn(spv);
					spv = dynamic(spv);

					Object o = null;
					try {
						// A value that is not already the right type is unescaped, possibly read
						// through readOrReturn and expanded again, then parsed as JSON into the
						// parameter type, with XStream as the fallback.
						o = EasyJson.readValue(spv, p.getType());
					} catch (Exception e) {
						try {
							o = XStreamUtil.readObjectFromString(spv);
						} catch (Exception e1) {
							/* ignored. Not JSON and not XStream. */
						}
					}

					if (null == o || !o.getClass().equals(p.getType())) {
						// One unconvertible parameter rejects the whole constructor; pvs is
						// discarded and the next candidate starts fresh.
						continue candidateLoop;
					}

					pvs[i++] = o;
				}
			}

			return new MyConstructor(c, pvs);
		}

		return null;
	}

	@Override
	public String[] getFlavors() {
		return new String[] {GuestBeans.FLAVOR_CHECK_CONSTRUCTORS, GuestBeans.FLAVOR_INVITE, GuestBeans.FLAVOR_SEEOUT };
	}

}
