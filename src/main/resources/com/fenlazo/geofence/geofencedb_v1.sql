CREATE TABLE CircularSpec (
    id INTEGER PRIMARY KEY,
    latitude REAL,
    longitude REAL,
    radius REAL,
    crossingTypes INTEGER
);

CREATE TABLE Geofence (
    id INTEGER PRIMARY KEY,
    specType INTEGER,
    specId INTEGER,
    currentState INTEGER,
    onBorderLocates INTEGER,
    action TEXT,
    componentName TEXT,
    borderEventId INTEGER
);

CREATE TABLE BorderEvent (
    id INTEGER PRIMARY KEY,
    firetime INTEGER,
    latitude REAL,
    longitude REAL,
    accuracy REAL,
    crossingType INTEGER,
    isInitialState INTEGER
);

CREATE VIEW CircularGeofence AS
SELECT g.id AS id,
       g.currentState AS currentState,
       g.onBorderLocates AS onBorderLocates,
       s.latitude AS specLatitude,
       s.longitude AS specLongitude,
       s.radius AS specRadius,
       s.crossingTypes AS crossingTypes,
       g.action AS action,
       g.componentName AS componentName,
       e.firetime AS eventTime,
       e.latitude AS eventLatitude,
       e.longitude AS eventLongitude,
       e.accuracy AS eventAccuracy,
       e.crossingType AS eventCrossingType,
       e.isInitialState AS eventIsInitialState
FROM Geofence g
JOIN CircularSpec s ON s.id = g.specId
LEFT JOIN BorderEvent e ON e.id = g.borderEventId
WHERE g.specType = 1;
