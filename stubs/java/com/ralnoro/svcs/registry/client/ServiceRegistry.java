/* Stand-in for the maker's platform library: an in-memory service registry seeded from a file. */
package com.ralnoro.svcs.registry.client;

import com.ralnoro.services.ServiceException;
import com.ralnoro.svcs.authentication.client.SecurityContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.springframework.core.io.Resource;

/**
 * Services by name. The seed file lists them:
 * <pre>
 * services=A,B
 * A.url=/services/A
 * A.description=...
 * A.keywords=k1,k2
 * A.dependents=key1,key2
 * A.property.Name=value
 * </pre>
 * reload reads the seed again and keeps the services registered since.
 */
public class ServiceRegistry implements ServiceRegistryInterface, SoapRegistryInterface, ServiceRegistrationInterface
{
	private static final Logger LOG = Logger.getLogger(ServiceRegistry.class);

	private final Map<String, RegisteredService> _services = new TreeMap<String, RegisteredService>();
	private final Set<String> _seeded = new HashSet<String>();
	private Resource _seed;

	public void setSeed(Resource seed)
	{
		_seed = seed;
		reload();
	}

	public synchronized RegisteredService getService(SecurityContext ctx, String name)
	{
		return (name == null) ? null : _services.get(name);
	}

	public synchronized void reload()
	{
		if (_seed == null) {
			return;
		}
		Properties p = new Properties();
		try {
			InputStream is = _seed.getInputStream();
			try {
				p.load(is);
			}
			finally {
				is.close();
			}
		}
		catch (IOException e) {
			throw new IllegalStateException("Cannot read the registry seed " + _seed.getDescription() + ": " + e.getMessage(), e);
		}
		for (String name : _seeded) {
			_services.remove(name);
		}
		_seeded.clear();
		for (String name : list(p.getProperty("services"))) {
			if (_services.containsKey(name)) {
				// registered since, so it stays as registered
				continue;
			}
			RegisteredService rs = new RegisteredService(name, p.getProperty(name + ".url", "/services/" + name),
					p.getProperty(name + ".description", name), true, true, true);
			for (String keyword : list(p.getProperty(name + ".keywords"))) {
				rs.addKeyword(keyword);
			}
			for (String key : list(p.getProperty(name + ".dependents"))) {
				rs.addDependent(key);
			}
			String prefix = name + ".property.";
			for (String property : p.stringPropertyNames()) {
				if (property.startsWith(prefix)) {
					rs.addProperty(property.substring(prefix.length()), p.getProperty(property));
				}
			}
			_services.put(name, rs);
			_seeded.add(name);
		}
	}

	public RegisteredService getSoapService(SecurityContext ctx, String name)
	{
		return getService(ctx, name);
	}

	public synchronized Map<String, RegisteredService> getSoapServices(SecurityContext ctx, List<ServiceFilterInterface> filters)
	{
		Map<String, RegisteredService> found = new LinkedHashMap<String, RegisteredService>();
		for (RegisteredService rs : _services.values()) {
			boolean accepted = true;
			if (filters != null) {
				for (ServiceFilterInterface filter : filters) {
					if (!filter.accept(rs)) {
						accepted = false;
						break;
					}
				}
			}
			if (accepted) {
				found.put(rs.getName(), rs);
			}
		}
		return found;
	}

	/**
	 * Needs a signed-in context; a name already registered is refused.
	 */
	public synchronized void register(SecurityContext ctx, RegisteredService s, String applicationName) throws ServiceException
	{
		check(ctx, s);
		if (_services.containsKey(s.getName())) {
			throw new ServiceException("The service " + s.getName() + " is registered already.");
		}
		_services.put(s.getName(), s);
		_seeded.remove(s.getName());
		LOG.info("Registered service " + s.getName() + " for " + applicationName + ".");
	}

	public synchronized void unregister(SecurityContext ctx, RegisteredService s, String applicationName) throws ServiceException
	{
		check(ctx, s);
		if (_services.remove(s.getName()) == null) {
			throw new ServiceException("The service " + s.getName() + " is not registered.");
		}
		_seeded.remove(s.getName());
		LOG.info("Unregistered service " + s.getName() + " for " + applicationName + ".");
	}

	private static void check(SecurityContext ctx, RegisteredService s) throws ServiceException
	{
		if (ctx == null || ctx.getKey() == null) {
			throw new ServiceException("Changing the registry needs a signed-in user.");
		}
		if (s == null || s.getName() == null) {
			throw new ServiceException("No service given.");
		}
	}

	private static String[] list(String value)
	{
		if (value == null || value.trim().length() == 0) {
			return new String[0];
		}
		String[] parts = value.split(",");
		for (int i = 0; i < parts.length; i++) {
			parts[i] = parts[i].trim();
		}
		return parts;
	}
}
