@echo off
rem Starts the server health checker. Run it from the server home folder: the tool takes the
rem working folder as the server home. JAVA_OPTS is passed to java.
set "DIR=%~dp0"
java %JAVA_OPTS% -cp "%DIR%target\ITOMHealthChecker_Base.jar;%DIR%stubs\target\AdventNetUpdateManagerInstaller.jar" com.calvodex.itom.healthchecker.standalone.base.HealthCheckExecutor %*
