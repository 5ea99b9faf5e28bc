/*
 * Stand-in for USB devices, for machines that have none; it is not part of the project.
 *
 * Loaded with LD_PRELOAD, it replaces ioctl() for the file descriptors open on the device
 * files under USB_DEVFS_PATH (the usbfs tree in stubs/usbfs, described in stubs/README.md)
 * and passes every other call to the real ioctl(). Each answer is worked out from the device
 * file and from what the caller sent; the bulk and interrupt endpoints are a loopback: what an
 * OUT transfer sends on endpoint n is what the next IN transfer on endpoint n|0x80 gets.
 */
#define _GNU_SOURCE
#include <dirent.h>
#include <dlfcn.h>
#include <errno.h>
#include <limits.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/ioctl.h>
#include <unistd.h>
#include <linux/usbdevice_fs.h>

#define MAX_DEVICES 16
#define MAX_URBS 64
#define FILE_SIZE 4096

struct device {
	char path[PATH_MAX];
	unsigned char *queue[16];	/* bytes sent on OUT endpoint n, not read yet */
	int queued[16];
};

struct urb {
	struct usbdevfs_urb *urb;
	struct device *dev;
	int done;
};

static struct device devices[MAX_DEVICES];
static struct urb urbs[MAX_URBS];

/* The device that fd is open on, or NULL when it is no file under USB_DEVFS_PATH. */
static struct device* device_of( int fd )
{
	static char root[PATH_MAX] = "";
	char link[64], path[PATH_MAX];
	const char *env = getenv( "USB_DEVFS_PATH" );
	ssize_t len;
	int i;

	if (!root[0]) {
		if (!env || !realpath( env, path ))
			return NULL;
		strcpy( root, path );
	}
	snprintf( link, sizeof(link), "/proc/self/fd/%d", fd );
	len = readlink( link, path, sizeof(path) - 1 );
	if (len < 0)
		return NULL;
	path[len] = 0;
	len = strlen( root );
	if (strncmp( path, root, len ) || path[len] != '/')
		return NULL;
	for (i = 0; i < MAX_DEVICES && devices[i].path[0]; i++)
		if (!strcmp( devices[i].path, path ))
			return &devices[i];
	if (i == MAX_DEVICES)
		return NULL;
	strcpy( devices[i].path, path );
	return &devices[i];
}

/* Reads the device file; returns its length. */
static int load( struct device *dev, unsigned char *buf )
{
	FILE *f = fopen( dev->path, "rb" );
	int len;

	if (!f)
		return 0;
	len = fread( buf, 1, FILE_SIZE, f );
	fclose( f );
	return len;
}

/* The first byte after the configurations, where the string descriptors begin. */
static int strings_of( unsigned char *buf, int len )
{
	int off = 18, i;

	for (i = 0; i < buf[17] && off + 4 <= len; i++)
		off += buf[off + 2] | (buf[off + 3] << 8);
	return off;
}

/* Hands the bytes waiting on each OUT endpoint to the pending IN transfers of the same number. */
static void serve( struct device *dev )
{
	int i, n, ep;

	for (i = 0; i < MAX_URBS; i++) {
		struct usbdevfs_urb *urb = urbs[i].urb;

		if (!urb || urbs[i].dev != dev || urbs[i].done)
			continue;
		ep = urb->endpoint & 0x0f;
		if (!dev->queued[ep])
			continue;
		n = dev->queued[ep] < urb->buffer_length ? dev->queued[ep] : urb->buffer_length;
		memcpy( urb->buffer, dev->queue[ep], n );
		memmove( dev->queue[ep], dev->queue[ep] + n, dev->queued[ep] - n );
		dev->queued[ep] -= n;
		urb->actual_length = n;
		urbs[i].done = 1;
	}
}

static int submit( struct device *dev, struct usbdevfs_urb *urb )
{
	int i, ep = urb->endpoint & 0x0f;

	for (i = 0; i < MAX_URBS && urbs[i].urb; i++)
		;
	if (i == MAX_URBS) {
		errno = ENOMEM;
		return -1;
	}
	urbs[i].urb = urb;
	urbs[i].dev = dev;
	urbs[i].done = 0;
	urb->status = 0;
	urb->actual_length = 0;
	if (!(urb->endpoint & 0x80)) {
		dev->queue[ep] = realloc( dev->queue[ep], dev->queued[ep] + urb->buffer_length );
		memcpy( dev->queue[ep] + dev->queued[ep], urb->buffer, urb->buffer_length );
		dev->queued[ep] += urb->buffer_length;
		urb->actual_length = urb->buffer_length;
		urbs[i].done = 1;
	}
	serve( dev );
	return 0;
}

static int reap( struct device *dev, void **result )
{
	int i;

	for (i = 0; i < MAX_URBS; i++)
		if (urbs[i].urb && urbs[i].dev == dev && urbs[i].done) {
			*result = urbs[i].urb;
			urbs[i].urb = NULL;
			return 0;
		}
	errno = EAGAIN;
	return -1;
}

static int discard( struct device *dev, struct usbdevfs_urb *urb )
{
	int i;

	for (i = 0; i < MAX_URBS; i++)
		if (urbs[i].urb == urb && urbs[i].dev == dev && !urbs[i].done) {
			urb->status = -ENOENT;
			urbs[i].done = 1;
			return 0;
		}
	errno = EINVAL;
	return -1;
}

static int set_configuration( struct device *dev, unsigned int value )
{
	unsigned char buf[FILE_SIZE];
	int len = load( dev, buf ), off = 18, i;

	for (i = 0; i < buf[17] && off + 9 <= len; i++) {
		if (buf[off + 5] == value)
			return 0;
		off += buf[off + 2] | (buf[off + 3] << 8);
	}
	errno = EINVAL;
	return -1;
}

/* GET_DESCRIPTOR of a string; any other control request stalls. */
static int control( struct device *dev, struct usbdevfs_ctrltransfer *ctrl )
{
	unsigned char buf[FILE_SIZE];
	int len = load( dev, buf ), off = strings_of( buf, len ), i, n;

	if (ctrl->bRequestType == 0x80 && ctrl->bRequest == 0x06 && (ctrl->wValue >> 8) == 0x03) {
		for (i = 0; i < (ctrl->wValue & 0xff) && off < len && buf[off]; i++)
			off += buf[off];
		if (off < len && buf[off]) {
			n = buf[off] < ctrl->wLength ? buf[off] : ctrl->wLength;
			memcpy( ctrl->data, buf + off, n );
			return n;
		}
	}
	errno = EPIPE;
	return -1;
}

/* A hub has the other devices of its bus directory on its ports. */
static int hub_portinfo( struct device *dev, struct usbdevfs_hub_portinfo *info )
{
	unsigned char buf[FILE_SIZE];
	char bus[PATH_MAX], *name;
	struct dirent *entry;
	DIR *dir;

	if (load( dev, buf ) < 18 || buf[4] != 0x09) {
		errno = ENOSYS;
		return -1;
	}
	strcpy( bus, dev->path );
	name = strrchr( bus, '/' );
	*name++ = 0;
	dir = opendir( bus );
	info->nports = 0;
	while (dir && (entry = readdir( dir )) != NULL)
		if (entry->d_name[0] != '.' && strcmp( entry->d_name, name ) && info->nports < 127)
			info->port[(int)info->nports++] = atoi( entry->d_name );
	if (dir)
		closedir( dir );
	return 0;
}

int ioctl( int fd, unsigned long request, ... )
{
	static int (*real_ioctl)( int, unsigned long, void* ) = NULL;
	struct device *dev = device_of( fd );
	void *arg;
	va_list args;

	va_start( args, request );
	arg = va_arg( args, void* );
	va_end( args );

	if (!dev) {
		if (!real_ioctl)
			real_ioctl = (int (*)( int, unsigned long, void* ))dlsym( RTLD_NEXT, "ioctl" );
		return real_ioctl( fd, request, arg );
	}
	switch (request) {
	case USBDEVFS_CONNECTINFO:
		((struct usbdevfs_connectinfo*)arg)->devnum = atoi( strrchr( dev->path, '/' ) + 1 );
		((struct usbdevfs_connectinfo*)arg)->slow = 0;
		return 0;
	case USBDEVFS_IOCTL:
		if ((unsigned int)((struct usbdevfs_ioctl*)arg)->ioctl_code == USBDEVFS_HUB_PORTINFO)
			return hub_portinfo( dev, ((struct usbdevfs_ioctl*)arg)->data );
		break;
	case USBDEVFS_SETCONFIGURATION:
		return set_configuration( dev, *(unsigned int*)arg );
	case USBDEVFS_CLAIMINTERFACE:
	case USBDEVFS_RELEASEINTERFACE:
	case USBDEVFS_SETINTERFACE:
	case USBDEVFS_RESET:
	case USBDEVFS_CLEAR_HALT:
		return 0;
	case USBDEVFS_CONTROL:
		return control( dev, arg );
	case USBDEVFS_SUBMITURB:
		return submit( dev, arg );
	case USBDEVFS_REAPURB:
	case USBDEVFS_REAPURBNDELAY:
		return reap( dev, arg );
	case USBDEVFS_DISCARDURB:
		return discard( dev, arg );
	}
	errno = ENOTTY;
	return -1;
}
