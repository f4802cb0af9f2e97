/*
 * Registers program methods, given as reflective Method objects on a target, as the desktop
 * handlers for quit, about, preferences and opening files. Each setter does nothing when the
 * desktop or that action is not supported. Every call goes through invoke, which prints any
 * exception and yields null.
 */
package com.torralia.yodi;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.Method;

/**
 * Hooks the program's about, preferences, open-file and quit methods into the application menu
 * and file events of the desktop, where the platform offers them.
 */
public class OSXAdapter {

	private OSXAdapter() {
	}

	public static void setQuitHandler(final Object target, final Method method) {
		if (isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			Desktop.getDesktop().setQuitHandler((event, response) -> {
				// Only an explicit Boolean.FALSE cancels the quit; a true result, a null from a
				// void method or a failed call all let the quit go ahead.
				if (Boolean.FALSE.equals(invoke(target, method))) {
					response.cancelQuit();
				} else {
					response.performQuit();
				}
			});
		}
	}

	public static void setAboutHandler(final Object target, final Method method) {
		if (isSupported(Desktop.Action.APP_ABOUT)) {
			Desktop.getDesktop().setAboutHandler(event -> invoke(target, method));
		}
	}

	public static void setPreferencesHandler(final Object target, final Method method) {
		if (isSupported(Desktop.Action.APP_PREFERENCES)) {
			Desktop.getDesktop().setPreferencesHandler(event -> invoke(target, method));
		}
	}

	public static void setFileHandler(final Object target, final Method method) {
		if (isSupported(Desktop.Action.APP_OPEN_FILE)) {
			Desktop.getDesktop().setOpenFileHandler(event -> {
				for (File file : event.getFiles()) {
					// The target method is called once for each opened file, with the file's
					// absolute path as its one argument.
					invoke(target, method, file.getAbsolutePath());
				}
			});
		}
	}

	private static boolean isSupported(Desktop.Action action) {
		return Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action);
	}

	private static Object invoke(Object target, Method method, Object... args) {
		try {
			// Lets a handler be a private method.
			method.setAccessible(true);
			return method.invoke(target, args);
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
