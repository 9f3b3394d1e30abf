/*
 * End-to-end tests that feed scripts to a SimpleFeeder. Each script is a Scanner over lines joined
 * by newlines, and everything the feeder prints is captured in a UTF-8 buffer. The tests rely on
 * start returning once all input has been processed. After that they read table variables through
 * the feeder and search the captured text. Files needed by load, list and queue commands are
 * written under a JUnit temporary directory.
 */
package com.github.dormevel.potluck;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.dormevel.common.Feedback;
import com.github.dormevel.dish_parser.IDish;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Scanner;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Scripts run through SimpleFeeder as its main joins it.
 */
class SimpleFeederTest {

	/**
	 * Set by each run so that var can inspect that run's tables afterwards; out likewise holds
	 * that run's output.
	 */
	private SimpleFeeder feeder;
	private String out;

	@TempDir
	Path dir;

	/**
	 * Each argument becomes one input line, and a line may hold several semicolon-separated
	 * sentences.
	 */
	private String run(String... lines) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		feeder = new SimpleFeeder(new Scanner(String.join("\n", lines)),
				new PrintStream(buffer, true, StandardCharsets.UTF_8));
		feeder.start();
		return out = buffer.toString(StandardCharsets.UTF_8);
	}

	private String var(String name) {
		return var("main", name);
	}

	/**
	 * Returns null for an unset variable, which the tests use to prove that a sentence never ran.
	 */
	private String var(String table, String name) {
		return feeder.getTable(table).getMyEnvironment().getString(name);
	}

	/**
	 * Creates any missing parent folders, writes the content and returns the file's path as text,
	 * ready to use in a script line.
	 */
	private String path(String name, String content) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, content).toString();
	}

	@Test
	void setVariablesAndAlias() {
		// %nope% stays as written because no such variable exists. greet holds commands, and a
		// line that is just its name runs them, so d and e are set.
		run("set a=1 b=\"x y\"; set c=\"%a% and %b% and %nope%\"", "set greet=\"set d=4; set e=%a%\"", "greet");
		assertEquals("1 and x y and %nope%", var("c"));
		assertEquals("4", var("d"));
		assertEquals("1", var("e"));
	}

	@Test
	void doWhen() {
		// Each condition has the form name:op:'value'. A name that is not a variable is compared
		// as literal text (r6). r5 fails because its second condition is false. A condition with
		// two parts skips its line and prints an error.
		run("set x=abc; set r1=y doWhen=x:equals:'abc'; set r2=y doWhen=x:notEquals:'abc'; "
				+ "set r3=y doWhen=x:matches:'a.c'; set r4=y doWhen=x:notMatches:'a.c'; "
				+ "set r5=y doWhen1=x:equals:'abc' doWhen2=x:equals:'no'; set r6=y doWhen=abc:equals:'abc'",
				"set r7=y doWhen=x:equals");
		assertEquals("y", var("r1"));
		assertNull(var("r2"));
		assertEquals("y", var("r3"));
		assertNull(var("r4"));
		assertNull(var("r5"));
		assertEquals("y", var("r6"), "an unset name compares itself");
		assertNull(var("r7"));
		assertTrue(out.contains("invalid doWhen statement: x:equals."));
	}

	@Test
	@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void repeatKinds() {
		long start = System.currentTimeMillis();
		// repeatWhen doubles w from x to xx, xxxx and xxxxxxxx, then stops once w matches x{8}.
		// repeatEach binds item by default, or the given name with it:l, so both s and t collect
		// a, b and c.
		run("set w=x; replace w x=xx repeatWhen=w:notMatches:'x{8}'",
				"addToList l items=a:b:c; set s=0; set s=%s%%item% repeatEach=l; set t=0; set t=%t%%it% repeatEach=it:l",
				"set f=0; set f=%f%,%i% repeatFor=i:0:10:3 repeatDelayInMilliseconds=100",
				"set z=0 repeatFor=i:0:3:0 onFail=\"set z=stuck\"",
				"set e=0 repeatFor=i:0:2:1 repeatEach=l");
		assertEquals("xxxxxxxx", var("w"));
		assertEquals("0abc", var("s"));
		assertEquals("0abc", var("t"));
		// repeatFor i:0:10:3 yields 0, 3, 6 and 9 with 10 excluded. The timing check below
		// requires at least 400 ms in total with the 100 ms delay.
		assertEquals("0,0,3,6,9", var("f"));
		assertEquals("stuck", var("z"), "a step of 0 fails");
		assertTrue(System.currentTimeMillis() - start >= 400);
		// Combining repeatFor with repeatEach is refused with an Exclusive parameters message, so
		// e stays unset.
		assertNull(var("e"));
		assertTrue(out.contains("Exclusive parameters"));
	}

	@Test
	void skipOutOfRepeat() {
		// breakMark: skip brk when i is 6 ends the loop after that pass, so s lacks 9.
		// continueMark: skip cnt when i is 3 skips only the rest of that pass, so c lacks 3. The
		// plain skip m drops set a=1 and the mark itself, but set b still runs.
		run("set s=0; runtime \"set s=%s%,%i%; skip brk doWhen=i:equals:'6'\" repeatFor=i:0:10:3 breakMark=brk",
				"set c=0; runtime \"skip cnt doWhen=i:equals:'3'; set c=%c%,%i%\" repeatFor=i:0:10:3 continueMark=cnt",
				"skip m; set a=1; skipMark m; set b=2");
		assertEquals("0,0,3,6", var("s"));
		assertEquals("0,0,6,9", var("c"));
		assertNull(var("a"));
		assertEquals("2", var("b"));
	}

	@Test
	void onFailRunsInsteadOfPausing() {
		// The failing skip runs its onFail sentence in place of pausing, and the queue goes on
		// with the next sentence.
		run("skip nomark onFail=\"set f=1\"; set after=1");
		assertEquals("1", var("f"));
		assertEquals("1", var("after"));
	}

	@Test
	void waitHoldGoAndAFailingLinePauses() {
		long start = System.currentTimeMillis();
		// While the table is held, the queued A waits but the next input line B still runs, and go
		// then releases A. The unknown command stops the rest of its own line, so C never runs
		// while D does, giving 0BAD.
		run("set s=0; wait 300", "hold stop; set s=%s%A", "set s=%s%B", "go", "nosuch x; set s=%s%C", "set s=%s%D");
		assertTrue(System.currentTimeMillis() - start >= 300);
		assertEquals("0BAD", var("s"));
		assertTrue(out.contains("Invalid command: nosuch x"));
	}

	@Test
	void help() {
		run("help", "help replace", "help nosuch");
		assertTrue(out.contains("replace                       runStepSet"));
		assertTrue(out.contains("replace variableName searchRegex=newText into=yourVariable;"));
		assertTrue(out.contains("Please type 'help' for help."));
	}

	@Test
	void lists() throws Exception {
		// Splitting on a newline yields x and y z. The comment line and the empty line are not
		// counted, so fn is 2.
		String file = path("items.txt", "x\r\n// comment\n\ny z\n");
		// noDuplicate turns a:b:a:c into a, b, c. Index 2 is c, a missing item gives -1, and
		// removing index 0 returns a. With max=2, a:b:c gives a and b:c. Error cases: an index
		// past the end, a non-numeric max, and counting a missing list, which gives 0.
		run("addToList l items=a:b:a:c noDuplicate=true; countList l into=n; getListItem l index=2 into=g; "
				+ "indexOf l item=c into=ix; indexOf l item=q into=iq; removeListItem l index=0 into=rm; countList l into=n2",
				"addToList m items=a:b:c max=2; getListItem m index=1 into=m1; clearList m; countList m into=m2",
				"addToListFromFile f items=" + file + " splitter=\\n; countList f into=fn; getListItem f index=1 into=f1",
				"getListItem l index=9 into=bad", "addToList l items=a max=x", "countList nolist into=nn");
		assertEquals("3", var("n"));
		assertEquals("c", var("g"));
		assertEquals("2", var("ix"));
		assertEquals("-1", var("iq"));
		assertEquals("a", var("rm"));
		assertEquals("2", var("n2"));
		assertEquals("b:c", var("m1"));
		assertEquals("0", var("m2"));
		assertEquals("2", var("fn"));
		assertEquals("y z", var("f1"));
		assertNull(var("bad"));
		assertTrue(out.contains("Index 9 out of bounds"));
		assertTrue(out.contains("For input string: \"x\""));
		assertEquals("0", var("nn"));
	}

	@Test
	void loadFilesAndFolders() throws Exception {
		String d1 = dir.resolve("d1").toString();
		String d2 = dir.resolve("d2").toString();
		path("d1/s.txt", "set s=%s%1;");
		path("d2/s.txt", "set s=%s%2;\nset u=\"%u%u\";");
		path("d3/a.txt", "set v=9;");
		// loadFirst loads only d1's s.txt (s=01), while loadInOrder loads both (0112). Loading
		// d2's file again gives 01122, and u gets one u per load of d2. Loading a folder runs the
		// file inside it.
		run("set s=0; set u=0; addToList dirs items=" + d1 + ":" + d2, "loadFirst s.txt dirListVar=dirs",
				"loadInOrder s.txt dirListVar=dirs", "load " + d2 + "/s.txt", "load " + dir.resolve("d3"));
		assertEquals("01122", var("s"));
		assertEquals("0uu", var("u"));
		assertEquals("9", var("v"));
	}

	@Test
	void queue() {
		String file = dir.resolve("q.xml").toString();
		// Plain queue lists the pending sentences, while queue 1 lists only the first. The final q
		// of 011 shows that the imported set q line ran and the queued X sentence did not.
		// Exporting and importing in one line is rejected.
		run("queue; set a=1; set b=2", "queue 1; set c=3; set d=4", "set q=0",
				"queue export=" + file + "; set q=%q%1", "queue import=" + file + "; set q=%q%X",
				"queue export=" + file + " import=" + file);
		assertTrue(out.contains("1  .set a=1;\r\n2  .set b=2;"));
		assertTrue(out.contains("1  .set c=3;\r\n\r\n}"));
		assertEquals("011", var("q"));
		assertTrue(out.contains("Bad parameters."));
	}

	@Test
	void replaceRuntimeAndEncoding() {
		// With into, the result goes to w and v keeps its value, while without into x is changed
		// in place. A plain runtime substitutes %a% before its inner set a=2 runs (b=1), and
		// lazy=true substitutes at run time (c=2). Decoding with the wrong key does not give back
		// the text, and intoGlobal writes to the feeder's environment.
		run("set v=a.b.c; replace v .=- into=w; set x=1.2; replace x .=,",
				"set a=1; runtime \"set a=2; set b=%a%\"", "set a=1; runtime \"set a=2; set c=%a%\" lazy=true",
				"encode \"hello there\" key=k into=e; decode %e% key=k into=d intoGlobal=g; decode %e% key=z into=z");
		assertEquals("a-b-c", var("w"));
		assertEquals("a.b.c", var("v"));
		assertEquals("1,2", var("x"));
		assertEquals("1", var("b"));
		assertEquals("2", var("c"));
		assertNotEquals("hello there", var("e"));
		assertEquals("hello there", var("d"));
		assertEquals("hello there", feeder.getMyEnvironment().getString("g"));
		assertNotEquals("hello there", var("z"));
	}

	@Test
	void drivers() {
		// t2 receives v and also w, which is set after the driver sentence. The @3 sentence runs
		// after B and C, giving 0BCAD, and a t2: prefix routes a line to t2. After showDriver t3,
		// the unprefixed set y lands in t3, not main. The drivers report shows t3 focused and t2
		// Dead once it is closed.
		run("set v=1; set s=0; driver t2 transferVariables=true transferCommands=true; set w=5",
				"set@3 s=%s%A; set s=%s%B; set s=%s%C; set s=%s%D", "t2:set x=1", "!t2:go",
				"driver t3; showDriver t3", "set y=3", "wait 300", "drivers", "closeDriver t2", "drivers");
		assertEquals("1", var("t2", "v"));
		assertEquals("5", var("t2", "w"));
		assertEquals("1", var("t2", "x"));
		assertEquals("0BCAD", var("s"));
		assertEquals("3", var("t3", "y"));
		assertNull(var("y"));
		assertTrue(out.contains("\"tableName\":\"t3\",\"focus\":true,\"status\":\"Running\""));
		assertTrue(out.contains("\"tableName\":\"t2\",\"focus\":false,\"status\":\"Dead\""));
	}

	/**
	 * A plain class to invite as a bean. Its one constructor parameter is what checkConstructors
	 * prints, and greet becomes callable as g_greet.
	 */
	public static class Greeter {
		private final String greeting;

		public Greeter(String greeting) {
			this.greeting = greeting;
		}

		public String greet(String who) {
			return greeting + " " + who;
		}
	}

	/**
	 * A guest loaded by class name through invite; it stores the unsubstituted main element in
	 * echoed.
	 */
	public static class Echo extends AbstractSimpleGuest {
		@Override
		protected Feedback have(IDish dish) {
			myTable.getMyEnvironment().put("echoed", dish.getStringElement("main"));
			return Feedback.yami();
		}

		@Override
		public String[] getFlavors() {
			return new String[] { "echo" };
		}
	}

	@Test
	void beans() {
		String greeter = Greeter.class.getName();
		// @as names the prefix for a bean's methods, and @into stores a method's result. An
		// existing list variable can be invited too (size 2), as can a singleton factory.
		// transferProcessors gives t2 the g bean, and seeout g removes it from main, so the later
		// g_greet is an invalid command.
		run("invite " + greeter + " greeting=Hello @as=g; g_greet who=Bob @into=r", "checkConstructors " + greeter,
				"addToList l items=a:b; invite l @as=lst; lst_size @into=n",
				"invite java.lang.Runtime singletonMethod=getRuntime @as=rt; rt_availableProcessors @into=p",
				"invite " + Echo.class.getName() + "; echo hi", "driver t2 transferProcessors=true",
				"!t2:g_greet who=Al @into=r3", "wait 300", "seeout g", "g_greet who=Cy @into=r2");
		assertEquals("Hello Bob", var("r"));
		assertTrue(out.contains("[java.lang.String greeting]"));
		assertEquals("2", var("n"));
		assertTrue(Integer.parseInt(var("p")) > 0);
		assertEquals("hi", var("echoed"));
		assertEquals("Hello Al", var("r3"));
		assertNull(var("r2"));
		assertTrue(out.contains("Invalid command: g_greet who=Cy @into=r2"));
	}

	@Test
	void stepSets() throws Exception {
		// %% in a step set file becomes a single % when the set runs. Named parameters fill by
		// name. params values fill paramNames in order, so who=Yo and greeting=Al give Al, Yo. An
		// unset who falls back to its default World, and loading a folder registers the sets
		// inside it.
		String greet = path("greet.txt", "stepSet greet paramNames=who:greeting;\nset hello=\"%%greeting%%, %%who%%\";");
		path("sets/dflt.txt", "stepSet dflt who=World;\nset hi=\"Hello %%who%%\";");
		run("load " + greet, "runStepSet greet who=Bob greeting=Hi; set h1=%hello%",
				"runStepSet greet params='Yo':'Al'; set h2=%hello%", "load " + dir.resolve("sets"), "runStepSet dflt",
				"runtime \"stepSet rt; set rt=1\"; runStepSet rt", "runStepSet nosuch");
		assertEquals("Hi, Bob", var("h1"));
		assertEquals("Al, Yo", var("h2"));
		assertEquals("Hello World", var("hi"));
		assertEquals("1", var("rt"));
		assertTrue(out.contains("No such Step Set: nosuch"));
	}

	@Test
	void schedules() {
		// unscheduleAll and unschedule cancel a job before it fires, so y and z stay unset. A bare
		// schedule name prints that job's definition. s1 fires once in main during the wait,
		// giving 01.
		run("schedule s3 scheduleInMilliseconds=200 process=\"!go; set z=1\"; unscheduleAll",
				"schedule s2 scheduleInMilliseconds=200 process=\"!go; set y=1\"; unschedule s2",
				"schedule s4 scheduleTime=10:00:00 scheduleDate=2099-01-01 process=\"set w=1\"; schedule s4",
				"schedule s5 scheduleTime=10:00:00 repeatOn=MONDAY:FRIDAY process=\"set w=1\"; schedule s5",
				"set x=0; schedule s1 scheduleInMilliseconds=300 process=\"!go; set x=%x%1\"; schedule s1",
				"driver t2; showDriver t2", "wait 1000");
		assertTrue(out.contains("process={\r\n1  .!go;\r\n2  .set x=%x%1;"));
		assertEquals("01", var("x"));
		assertNull(var("y"));
		assertNull(var("z"));
		assertTrue(out.contains("s4: next=2099-01-01 10:00:00 repeatOn=[]"));
		assertTrue(out.contains("repeatOn=[MONDAY, FRIDAY]"));
		// The second run checks the error paths: a duplicated name, an unknown day, hour 25 and an
		// unknown schedule name.
		run("schedule s1 scheduleTime=10:00:00 scheduleDate=2099-01-01 process=\"set w=1\"; schedule s1 "
				+ "scheduleInMilliseconds=100 process=\"set w=1\"",
				"schedule s6 scheduleTime=10:00:00 repeatOn=MONDAY:FUNDAY process=\"set w=1\"",
				"schedule s7 scheduleTime=25:00:00 scheduleDate=2099-01-01 process=\"set w=1\"", "schedule s8");
		assertTrue(out.contains("Duplicated schedule: s1"));
		assertTrue(out.contains("Day of week format error!"));
		assertTrue(out.contains("Date or Time format error!"));
		assertTrue(out.contains("No such schedule: s8"));
	}
}
