/* Stand-in for the X4 integration server (the maker's, not to be had): it loads an adapter, fills its
 * ConfigurationBean, calls init, runs one operation on the input document and calls cleanup. */
package de.lanritro.x4.server;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;
import de.lanritro.x4.adapter.zipconverter.ZipConverter;
import de.lanritro.x4.server.project.ProjectExplorer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdapterHost {

	private static final Logger LOGGER = LoggerFactory.getLogger(AdapterHost.class);

	public static class Result {
		public final X4Document document;
		public final Status status;

		Result(X4Document document, Status status) {
			this.document = document;
			this.status = status;
		}
	}

	public static void main(String[] args) throws Exception {
		Adapter adapter = new ZipConverter();
		Map<String, String> parameters = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] pair = args[i].split("=", 2);
			parameters.put(pair[0], pair.length > 1 ? pair[1] : "");
		}
		String in = parameters.remove("in");
		String out = parameters.remove("out");
		X4Document input = in == null ? null : X4DocumentFactory.createX4Document(Files.readAllBytes(Paths.get(in)), null, null);

		Result result;
		try {
			result = run(adapter, args.length > 0 ? args[0] : "", parameters, input);
		} catch (IllegalArgumentException e) {
			System.out.println(e.getMessage());
			printUsage(adapter.getClass());
			System.exit(2);
			return;
		}
		if (result.document != null && out != null)
			Files.write(Paths.get(out), result.document.getAsByteArray());
		else if (result.document != null) {
			System.out.write(result.document.getAsByteArray());
			System.out.println();
		}
		System.out.println("Status: " + (result.status.isOk() ? "OK" : "ERROR"));
		System.exit(result.status.isOk() ? 0 : 1);
	}

	public static Result run(Adapter adapter, String operation, Map<String, String> parameters, X4Document input) throws Exception {
		// there is no licence server here, so the licence check always fails
		RequiresLicense license = adapter.getClass().getAnnotation(RequiresLicense.class);
		if (license != null && license.violationReaction() != Reaction.Log)
			throw new IllegalStateException("No licence for " + adapter.getClass().getName());
		if (license != null)
			LOGGER.warn("No licence for {}: it runs without a licence", adapter.getClass().getName());

		Method method = null;
		for (Method m : adapter.getClass().getMethods()) {
			AdapterOperation op = m.getAnnotation(AdapterOperation.class);
			if (op != null && op.name().equals(operation))
				method = m;
		}
		if (method == null)
			throw new IllegalArgumentException("Unknown operation '" + operation + "'");
		fillConfigurationBean(adapter.getConfigurationBean(), parameters);

		Status status = new Status();
		adapter.init(status, System.currentTimeMillis(), new ProjectExplorer());
		X4Document document;
		try {
			document = (X4Document) method.invoke(adapter, input);
		} catch (InvocationTargetException e) {
			String message = String.valueOf(e.getCause().getMessage());
			LOGGER.error("Operation {} failed: {}", operation, message);
			status.setError();
			document = X4DocumentFactory.createX4Document(message, StandardCharsets.UTF_8.name(), null);
		} finally {
			adapter.cleanup();
		}
		return new Result(document, status);
	}

	private static void fillConfigurationBean(Object bean, Map<String, String> parameters) throws IllegalAccessException {
		Map<String, Field> fields = new HashMap<>();
		for (Field field : bean.getClass().getDeclaredFields())
			if (field.isAnnotationPresent(AdapterParameter.class))
				fields.put(field.getName(), field);
		for (String name : parameters.keySet())
			if (!fields.containsKey(name))
				throw new IllegalArgumentException("Unknown parameter '" + name + "'");

		for (Field field : fields.values()) {
			AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
			String value = parameters.getOrDefault(field.getName(), parameter.defaultValue());
			if (value.isEmpty() && !parameters.containsKey(field.getName()))
				continue;
			field.setAccessible(true);
			field.set(bean, parameter.dataType() == AdapterParameterDataType.BOOLEAN ? (Object) Boolean.parseBoolean(value) : value);
		}
	}

	private static void printUsage(Class<?> adapterClass) {
		AdapterDescription description = adapterClass.getAnnotation(AdapterDescription.class);
		System.out.println(description.displayName() + " " + description.version() + ": " + description.description());
		System.out.println("Usage: OPERATION [in=FILE] [out=FILE] [parameter=value ...]");
		System.out.println("Operations:");
		for (Method m : adapterClass.getMethods())
			if (m.isAnnotationPresent(AdapterOperation.class))
				System.out.println("  " + m.getAnnotation(AdapterOperation.class).name());
		System.out.println("Parameters:");
		for (Field field : description.configurationBeanClass().getDeclaredFields()) {
			AdapterParameter parameter = field.getAnnotation(AdapterParameter.class);
			if (parameter == null)
				continue;
			StringBuilder line = new StringBuilder("  " + field.getName() + " (" + parameter.displayName() + ")");
			if (!parameter.defaultValue().isEmpty())
				line.append(" default ").append(parameter.defaultValue());
			AllowedPropertiesValue allowed = field.getAnnotation(AllowedPropertiesValue.class);
			if (allowed != null) {
				line.append(", one of");
				for (AllowedPropertyValue value : allowed.value())
					line.append(' ').append(value.value());
			}
			System.out.println(line);
		}
	}
}
